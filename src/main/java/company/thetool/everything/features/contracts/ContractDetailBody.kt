/*
 * Lays out the contract detail screen. ContractDetailScreen creates the per-id state holders,
 * starts loading them and either hands off to the order editor or builds a ContractDetailBody. The
 * body reads one snapshot of the document and fills a LazyColumn with cards. Each card gets the
 * same MutableState holders, so an edit or reload in one card recomposes the others. While no
 * document is loaded, a single placeholder item is shown, picked by the missing flag.
 */
package company.thetool.everything.features.contracts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.nav.AppNav
import kotlinx.coroutines.CoroutineScope

/**
 * `document` is the value read once when the body is built, while `doc` is the live holder that
 * cards write back into.
 */
private class ContractDetailBody(
    private val padding: PaddingValues,
    private val document: J?,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val id: String,
    private val context: Context,
    private val myEmail: MutableState<String>,
    private val recipients: MutableState<List<J>>,
    private val customer: MutableState<J?>,
    private val title: MutableState<String>,
    private val editingField: MutableState<String?>,
    private val doc: MutableState<J?>,
    private val descriptionText: MutableState<String>,
    private val busy: MutableState<String?>,
    private val missing: MutableState<Boolean>,
    private val redirectPO: MutableState<String?>,
    private val po: MutableState<J?>,
    private val audit: MutableState<List<J>>,
    private val cc: MutableState<List<J>>,
    private val tags: MutableState<List<J>>,
    private val contacts: MutableState<List<J>>,
    private val companies: MutableState<List<J>>,
    private val signingOrigin: MutableState<String>,
    private val confirm: MutableState<CConfirm?>,
    private val copied: MutableState<String?>,
) {
    @Composable
    fun BoxScope.Content() {
        // The Page's insets are extended by 12dp on top and 52dp at the bottom, so the first and
        // last cards clear the bars.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding() + 12.dp,
                bottom = padding.calculateBottomPadding() + 52.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // When the snapshot is null, the list holds just the missing placeholder if loading
            // flagged the contract as absent, otherwise the loading placeholder.
            document?.let { doc ->
                val isImported = doc["source"].text != null
                // A document with no status is treated as "draft".
                val status = doc["status"].text ?: "draft"
                // The current user's own recipient entry, if they still have to sign
                val currentUserSigner = myEmail.value.takeIf { it.isNotEmpty() }
                    ?.let { email -> recipients.value.firstOrNull { (it["email"].text ?: "").equals(email, ignoreCase = true) && it["status"].text != "signed" } }

                // The card needs the user's unsigned entry to carry a signing_token; without one,
                // nothing is added.
                currentUserSigner?.get("signing_token")?.text?.let { token ->
                    val isRealRecipient = !isImported && status == "sent"
                    if (isRealRecipient) {
                        item {
                            SigningLinkCard(nav, token)
                        }
                    }
                }

                item {
                    ContractHeaderCard(scope, id, doc, isImported, customer, title, editingField, this@ContractDetailBody.doc, descriptionText, status)
                }
                item {
                    ContractActionsCard(
                        recipients, isImported, status, nav, id, scope, context,
                        doc, busy, missing, redirectPO, this@ContractDetailBody.doc,
                        po, audit, cc, tags, contacts, companies, customer, myEmail, editingField, title, descriptionText,
                        signingOrigin, confirm,
                    )
                }
                item {
                    ContractAttachmentsCard(id, tags, contacts, companies)
                }
                // Sending is offered only for documents not imported from elsewhere.
                if (!isImported) {
                    item {
                        ContractSendCard(
                            recipients, id, status, nav, scope,
                            missing, redirectPO, this@ContractDetailBody.doc, po, audit, cc, tags, contacts, companies,
                            customer, myEmail, editingField, title, descriptionText, signingOrigin, confirm,
                            context, copied, busy
                        )
                    }
                }
                // The activity card comes last and shares the audit and recipients holders with
                // the action and send cards above it.
                item { with(ContractActivityItem(audit = audit, recipients = recipients)) { Content() } }
            } ?: if (missing.value) item { ContractDetailMissing() } else item { ContractDetailLoading() }
        }
    }
}

/** A contract (/contracts/<id>): header, actions, links, recipients and activity. */
@Composable
fun ContractDetailScreen(id: String) {
    val nav = company.thetool.everything.nav.localNav.current
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    val context = androidx.compose.ui.platform.LocalContext.current
    // Short helper that wraps a value in mutableStateOf for the positional constructor call below.
    fun <T> state(v: T) = androidx.compose.runtime.mutableStateOf(v)
    // Keyed on id, so opening another contract starts from fresh, empty holders. The arguments
    // follow ContractDetailState's field order, for example the two J? nulls are doc and po, and
    // the final three "" are title, descriptionText and signingOrigin.
    val s = androidx.compose.runtime.remember(id) {
        ContractDetailState(
            state(false), state<String?>(null), state<J?>(null), state<J?>(null), state(emptyList<J>()),
            state(emptyList<J>()), state(emptyList<J>()), state(emptyList<J>()), state(emptyList<J>()),
            state(emptyList<J>()), state<J?>(null), state(""), state<String?>(null), state(""), state(""), state(""),
        )
    }
    // Not keyed on id, so busy, confirm and copied keep their values when the id changes.
    val busy = androidx.compose.runtime.remember { state<String?>(null) }
    val confirm = androidx.compose.runtime.remember { state<CConfirm?>(null) }
    val copied = androidx.compose.runtime.remember { state<String?>(null) }
    // Runs the load once per id and cancels any earlier run when the id changes. The results
    // arrive by writing into the holders in `s`.
    androidx.compose.runtime.LaunchedEffect(id) {
        loadContractDetailScreen(id, s.missing, s.redirectPO, s.doc, s.po, s.recipients, s.audit, s.cc, s.tags,
            s.contacts, s.companies, s.customer, s.myEmail, s.editingField, s.title, s.descriptionText, s.signingOrigin)
    }
    // A document still being drawn up as an order form opens in the order editor instead.
    s.redirectPO.value?.let { po ->
        PurchaseOrderScreen(po)
        // Returning here also skips the Page and the confirm host, so the order editor fully
        // replaces this screen while redirectPO is set.
        return
    }
    // The page title falls back to "Contract" until a document with a title has loaded.
    company.thetool.everything.ui.kit.Page(title = s.doc.value?.get("title")?.text ?: "Contract") { padding ->
        androidx.compose.foundation.layout.Box(Modifier.fillMaxSize()) {
            // A new body is built on every recomposition so it picks up the current doc snapshot.
            with(
                ContractDetailBody(
                    padding, s.doc.value, nav, scope, id, context, s.myEmail, s.recipients, s.customer, s.title,
                    s.editingField, s.doc, s.descriptionText, busy, s.missing, s.redirectPO, s.po, s.audit, s.cc,
                    s.tags, s.contacts, s.companies, s.signingOrigin, confirm, copied,
                ),
            ) { Content() }
        }
    }
    // The dismiss callback clears confirm, so a dialog is requested only while a card has set a
    // CConfirm.
    CConfirmHost(confirm.value) { confirm.value = null }
}

/** The detail screen's loaded state, one holder each. */
internal class ContractDetailState(
    val missing: MutableState<Boolean>,
    val redirectPO: MutableState<String?>,
    val doc: MutableState<J?>,
    val po: MutableState<J?>,
    val recipients: MutableState<List<J>>,
    val audit: MutableState<List<J>>,
    val cc: MutableState<List<J>>,
    val tags: MutableState<List<J>>,
    val contacts: MutableState<List<J>>,
    val companies: MutableState<List<J>>,
    val customer: MutableState<J?>,
    val myEmail: MutableState<String>,
    val editingField: MutableState<String?>,
    val title: MutableState<String>,
    val descriptionText: MutableState<String>,
    val signingOrigin: MutableState<String>,
)
