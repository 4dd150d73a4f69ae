/*
 * Cancels a contract by setting its status to "cancelled" through CAPI.update. It then reloads
 * every detail state holder with load and asks the contracts list to refresh later. Any exception
 * along the way ends in an error toast instead.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

internal suspend fun cancelContractDocument(
    id: String,
    missing: MutableState<Boolean>,
    redirectPO: MutableState<String?>,
    doc: MutableState<J?>,
    po: MutableState<J?>,
    recipients: MutableState<List<J>>,
    audit: MutableState<List<J>>,
    cc: MutableState<List<J>>,
    tags: MutableState<List<J>>,
    contacts: MutableState<List<J>>,
    companies: MutableState<List<J>>,
    customer: MutableState<J?>,
    myEmail: MutableState<String>,
    editingField: MutableState<String?>,
    title: MutableState<String>,
    descriptionText: MutableState<String>,
    signingOrigin: MutableState<String>,
) {
    try {
        CAPI.update("documents", id, mapOf("status" to "cancelled"))
        CToasts.show("Document cancelled - signing links are now inactive")
        // The reload brings the new status into doc, so the detail screen stops offering the
        // signing link, which needs status "sent".
        load(id, missing, redirectPO, doc, po, recipients, audit, cc, tags, contacts, companies, customer, myEmail, editingField, title, descriptionText, signingOrigin)
        ContractsListStore.shared.reloadLater()
    } catch (e: Exception) {
        // A failing update throws before load runs, so the state holders keep their previous
        // values.
        CToasts.show("Failed to cancel document", true)
    }
}
