/*
 * Shared pieces of the received-contract view: centred empty and loading placeholders, a bordered
 * card panel, thin wrappers that hand the banner, header, recipients and activity rendering to
 * item composables, and a loader for the contract itself. load fetches the received document's
 * JSON into a state holder. If that fails, it only raises an unavailable flag and leaves the data
 * as it was. DocumentPanel turns isInteractive into its negation before passing it on, so the item
 * receives the opposite flag.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** A centred empty state: [icon] over [message]. */
@Composable
fun Empty(message: String, icon: Icon) {
    // Both placeholders share this layout. spacedBy with CenterVertically spaces the two children
    // 12.dp apart and also centres the pair vertically in the full-size area.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        // The icon uses the tertiary tint at 28.dp so it stays quieter than the message below it.
        IconView(icon, 28.dp, tint = Palette.tertiary)
        EmptyNote(message)
    }
}

/** A centred spinner over [message]. */
@Composable
fun LoadingBlock(message: String) {
    // This is the same centred layout as Empty, with a spinner in place of the icon.
    Column(Modifier.fillMaxSize().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)) {
        Loader2()
        Text(message, style = Type.secondary)
    }
}

/** A bordered card panel. */
@Composable
internal fun Panel(content: @Composable ColumnScope.() -> Unit) {
    // One shape instance serves both clip and border, so the hairline outline follows the clipped
    // corners.
    val shape = ContinuousShape(16.dp)
    // Modifier order matters here. The gutter padding sits outside the clip, so the card is inset
    // from the screen edges. The last 16.dp padding sits inside the border and insets the content.
    Column(
        Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().clip(shape).background(Palette.card)
            .border(1.dp, Palette.hairline, shape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** The "your signature is needed" banner of a received contract. */
@Composable
internal fun LazyItemScope.SigningPrompt(nav: AppNav, token: String, senderName: String) =
    with(ReceivedContractItem(nav, token, senderName)) { invoke() }

/** The received contract's header: title, status, sender and its view / download actions. */
@Composable
internal fun DocumentPanel(
    contract: J, signerName: String, signerEmail: String, isInteractive: Boolean, nav: AppNav, token: String, contractId: String,
) = ReceivedContractItem(contract, signerName, signerEmail, !isInteractive, nav, token, contractId)

/**
 * Forwards to RecipientsItem unchanged, passing the viewer's own entry next to the full recipient
 * list.
 */
@Composable
internal fun LazyItemScope.RecipientsList(recipients: List<J>, me: J) = RecipientsItem(recipients, me)

/**
 * The recipients list is passed with the audit entries, so the activity item gets both together.
 */
@Composable
internal fun LazyItemScope.AuditLogList(audit: List<J>, recipients: List<J>) = ActivityItem(audit, recipients)

/** Loads received contract [id] into [data]; any failure sets [unavailable]. */
suspend fun load(id: String, data: androidx.compose.runtime.MutableState<J?>, unavailable: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        // The whole response object becomes the state value and is not picked apart here.
        data.value = CAPI.json("GET", "/api/documents/received/$id")
    } catch (_: Exception) {
        // On failure data keeps its previous value. This function only ever sets the flag to true
        // and never clears it.
        unavailable.value = true
    }
}
