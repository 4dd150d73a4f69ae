/*
 * Builds the email step for a document. Invoices get a CC list and invoice templates, and other
 * documents get signature-request templates. Both the CC list and the editor read document_id from
 * the store and fall back to an empty string when it has no text.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.features.automation.J

@Composable
fun ColumnScope.EmailSection(
    invoice: Boolean,
    store: PurchaseOrderStore,
    locked: Boolean,
    linked: J,
) {
    // Edits to the CC list are written straight back to store.cc. Editing is disabled exactly when
    // the form is locked.
    if (invoice) CCList(documentId = store["document_id"].text ?: "", cc = store.cc, enabled = !locked, onChange = { store.cc = it })
    PrepareEmailEditor(
        documentId = store["document_id"].text ?: "",
        linked = linked,
        defaults = if (invoice) {
            EmailDefaults(
                subject = "Invoice from {company}: {title}",
                greeting = "Hi {first_name},",
                body = "Your invoice \"{title}\" is attached. Payment details are inside the invoice.",
                signoff = "Thank you for your business!",
            )
        } else {
            EmailDefaults(
                subject = "Please sign: {title}",
                greeting = "Hi {first_name},",
                body = "Here's \"{title}\" to review and sign - it only takes a minute.",
                signoff = "This link is unique to you - please don't share it.",
            )
        },
    )
}
