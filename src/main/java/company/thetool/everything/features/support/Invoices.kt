/*
 * Shows a customer's invoices in a support view: an empty-state icon and message when the list is
 * empty, otherwise a counted section of rows, newest first. Each row passes its invoice to onView
 * and passes its hosted link to onHosted.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// ── Invoices ──────────────────────────────────────────────────────────────────

@Composable
internal fun Invoices(
    d: CustomerDetailData,
    onView: (CustomerInvoice) -> Unit,
    onHosted: (String) -> Unit,
) {
    if (d.invoices.isEmpty()) {
        Column(
            Modifier.fillMaxWidth().padding(vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            IconView(Icon.navContracts, 34.dp, color = Palette.ink.copy(alpha = .25f))
            Text("No invoices linked to this customer.", style = Type.sans(14.sp, color = Palette.secondary))
        }
        // Returning here means an empty list never shows the section header with a zero count.
        return
    }
    // Newest first, keyed by paid date, else due date.
    val sorted = d.invoices.sortedByDescending { it.paidAt ?: it.dueDate ?: "" }
    SupportSection("Invoices", sorted.size) {
        sorted.forEachIndexed { i, invoice ->
            if (i > 0) SupportRule()
            InvoiceRow(invoice, d.company,
                { onView(invoice) },
                { invoice.hostedInvoiceUrl?.let(onHosted) },
            )
        }
    }
}
