/*
 * Draws the empty-state card for a lazy list of tickets: a faded icon, a title, a line naming
 * where tickets come from, and a button. The button only sets the shared creating flag to true.
 * Nothing in this item ever sets it back to false, so resetting it is left to whoever owns that
 * MutableState.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.webCard

/** Lazy-list item: empty state when there are no tickets, with a button to create one. */
internal class NoTicketsItem(private val creating: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Modifiers apply in order, so the gutter and the 8 dp top padding come before webCard,
        // and the 24/48 dp padding comes after it.
        Column(
            Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp)
                .webCard(0.dp)
                .padding(horizontal = 24.dp, vertical = 48.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Ink at 30% alpha keeps the same hue as the title but lighter.
            IconView(Icon.heart, size = 44.dp, color = Palette.ink.copy(alpha = 0.3f))
            Text("No tickets yet", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
            // The text style sets textAlign to Center because the Column's CenterHorizontally only
            // centers the text block, not the wrapped lines inside it.
            Text(
                "Tickets show up here from support chats, your support inbox, or created manually.",
                style = Type.secondary.copy(color = Palette.secondary, textAlign = TextAlign.Center),
            )
            // Tapping only sets creating.value to true and leaves every other step to the state's
            // owner.
            OatButton(
                "+ Ticket",
                modifier = Modifier.padding(top = 6.dp),
            ) { creating.value = true }
        }
    }
}
