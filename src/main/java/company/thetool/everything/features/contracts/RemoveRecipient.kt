/*
 * Removes one recipient from a document with a POST, shows the outcome in a toast, then reloads
 * the screen state. The MutableState parameters are only passed through to load, which refreshes
 * them.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState
import company.thetool.everything.features.automation.J

suspend fun performRemoveRecipient(
    id: String,
    r: J,
    name: String,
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
        // The document id goes in the path, and the body carries the recipient's id as text.
        val resp = CAPI.json("POST", "/api/documents/$id/recipients/remove", mapOf(
            "recipient_id" to r["id"].text))
        CToasts.show(if (resp["completed"].bool)
            "Recipient removed. All remaining signers are done, document is complete"
        else "Removed $name")
        // Runs only after the request succeeds, so a failed removal skips the reload.
        load(id, missing, redirectPO, doc, po, recipients, audit, cc, tags, contacts, companies, customer, myEmail, editingField, title, descriptionText, signingOrigin)
    } catch (e: Exception) {
        // Catches failures from the request and from load alike.
        CToasts.error(e, "Failed to remove recipient")
    }
}
