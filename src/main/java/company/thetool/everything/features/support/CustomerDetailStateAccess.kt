/*
 * Thin one-line helpers: each composable wrapper passes its arguments unchanged to a screen
 * composable, and each setter writes its value into a Compose MutableState. Writing to a
 * MutableState makes the composables that read it recompose. No helper keeps state of its own,
 * because the caller owns every MutableState passed in. Only setSelectedInvoice is visible outside
 * this file, so other code in the module can change the selected invoice.
 */
package company.thetool.everything.features.support

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

// State readers and writers for the customer detail screen and the invoice sheet, plus
// wrappers that re-invoke the screen's composables when they restart.

@Composable
private fun recomposeTicketsCard(data: CustomerDetailData, onNew: () -> Unit) {
    TicketsCard(data, onNew)
}

@Composable
private fun recomposeCustomerDetailScreen(id: String) {
    CustomerDetailScreen(id)
}

/**
 * Reading value inside a composable subscribes that composable to later writes to the same state.
 */
private fun readInvoiceSheetText(s: MutableState<String>) = s.value

private fun readInvoiceSheetBitmaps(s: MutableState<List<Bitmap>>) = s.value

private fun setDetailData(s: MutableState<CustomerDetailData?>, v: CustomerDetailData?) { s.value = v }

private fun setDetailText(s: MutableState<String?>, v: String?) { s.value = v }

private fun setDetailNote(s: MutableState<String>, v: String) { s.value = v }

/**
 * Passing null stores null, so readers then see no selected invoice.
 */
internal fun setSelectedInvoice(s: MutableState<CustomerInvoice?>, v: CustomerInvoice?) { s.value = v }

private fun setInvoiceSheetText(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * The list is stored by reference, so changing it in place after this call does not notify
 * readers. Assign a new list to trigger an update.
 */
private fun setInvoiceSheetBitmaps(s: MutableState<List<Bitmap>>, v: List<Bitmap>) { s.value = v }

@Composable
private fun recomposeInvoices(data: CustomerDetailData, onView: (CustomerInvoice) -> Unit, onHosted: (String) -> Unit) {
    Invoices(data, onView, onHosted)
}

@Composable
private fun recomposeInvoicesAgain(data: CustomerDetailData, onView: (CustomerInvoice) -> Unit, onHosted: (String) -> Unit) {
    // Passes the same three arguments to Invoices that recomposeInvoices does.
    Invoices(data, onView, onHosted)
}

@Composable
private fun recomposeInvoiceSheet(invoice: CustomerInvoice, onClose: () -> Unit) {
    InvoiceSheet(invoice, onClose)
}

@Composable
private fun recomposeInvoiceRow(invoice: CustomerInvoice, p: CustomerCompany, onView: () -> Unit, onHosted: () -> Unit) {
    InvoiceRow(invoice, p, onView, onHosted)
}

@Composable
private fun recomposeHeader(p: CustomerCompany, onClick: (String) -> Unit) {
    Header(p, onClick)
}

@Composable
private fun recomposeCompanyInfoCard(p: CustomerCompany) {
    CompanyInfoCard(p)
}

@Composable
private fun recomposeInfoText(text: String) {
    InfoText(text)
}

@Composable
private fun recomposeInfo(icon: Icon, text: String, trailing: @Composable () -> Unit) {
    Info(icon, text, trailing)
}

@Composable
private fun recomposeSubscriptions(d: CustomerDetailData) {
    Subscriptions(d)
}

@Composable
private fun recomposePaymentsCard(d: CustomerDetailData) {
    PaymentsCard(d)
}

@Composable
private fun recomposeCustomerSubStatus(status: String, recurring: Boolean) {
    CustomerSubStatus(status, recurring)
}
