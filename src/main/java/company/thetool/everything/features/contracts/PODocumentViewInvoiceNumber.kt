/*
 * Renders the invoice header rows. The invoice number row is always shown; the invoice date and
 * due date rows appear only when their dates format to text. Every row passes placeholder = true
 * to PODocumentViewKv.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewInvoiceNumber(
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // This row is emitted even when po_number is null, and the empty value is left to
        // PODocumentViewKv and its placeholder flag.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Invoice number",
            value = element["po_number"].text,
            placeholder = true,
        )
        // Unlike the order-dates block, which falls back to the text "Month Day, Year", these date
        // rows are skipped entirely when POCopy.date returns null.
        val date = POCopy.date(element["issue_date"].text)
        if (date != null) {
            PODocumentViewKv(
                theme = theme,
                ink = ink,
                label = "Invoice date",
                value = date,
                placeholder = true,
            )
        }
        val date2 = POCopy.date(element["due_date"].text)
        if (date2 != null) {
            PODocumentViewKv(
                theme = theme,
                ink = ink,
                label = "Due date",
                value = date2,
                placeholder = true,
            )
        }
    }
}

@Composable
internal fun ColumnScope.invoiceExtrasContent(r: J, theme: POTheme, ink: Color) = PODocumentViewInvoiceNumber(r, theme, ink)(this)
