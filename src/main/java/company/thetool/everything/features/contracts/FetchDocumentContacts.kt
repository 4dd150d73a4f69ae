/*
 * Fetches up to 5000 document–contact link rows, each carrying the linked contact's id, name,
 * email and image, for the contracts list store.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

private suspend fun fetchDocumentContacts() = CAPI.rows(
    Db.from("document_contacts")
        .select("document_id, contact_id, contacts(id, name, email, image_url)")
        .limit(5000)
)

internal suspend fun ContractsListStore.loadDocContacts() = fetchDocumentContacts()
