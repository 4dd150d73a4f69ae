package company.thetool.everything.features.contracts

import android.content.Context

/** Downloads the purchase order as a PDF, then saves and opens it, named after its PO number. */
suspend fun downloadAndOpenPdf(store: PurchaseOrderStore, context: Context) {
    // A null download skips saving and opening.
    val pdf = store.downloadPdf() ?: return
    // Without PO number text, the file is saved as "document.pdf".
    CFiles.saveAndOpen(context, "${store["po_number"].text ?: "document"}.pdf", pdf)
}
