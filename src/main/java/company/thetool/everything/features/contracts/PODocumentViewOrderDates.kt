/*
 * Renders the order form's issue date and expiration date from the record's issue_date and
 * due_date fields, formatted by POCopy.date.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.features.automation.J

private class PODocumentViewOrderDates(
    private val element: J,
    private val theme: POTheme,
    private val ink: Color,
) {
    @Composable
    operator fun invoke(card: ColumnScope) {
        // Both rows are always shown. When a date is missing or does not format, the literal
        // "Month Day, Year" is shown instead, with placeholder = true passed to PODocumentViewKv.
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Order form issue date",
            value = POCopy.date(element["issue_date"].text) ?: "Month Day, Year",
            placeholder = true,
        )
        PODocumentViewKv(
            theme = theme,
            ink = ink,
            label = "Order form expiration date",
            value = POCopy.date(element["due_date"].text) ?: "Month Day, Year",
            placeholder = true,
        )
    }
}

@Composable
internal fun ColumnScope.issueDatesContent(r: J, theme: POTheme, ink: Color) = PODocumentViewOrderDates(r, theme, ink)(this)
