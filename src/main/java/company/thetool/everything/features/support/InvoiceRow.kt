/*
 * Renders one customer invoice as a single stateless row; the caller owns navigation through the
 * two callbacks, which both the row tap and the overflow menu invoke. Text fields ellipsize to one
 * line, and the shown amount and date are picked from fallbacks on the invoice.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Glyph
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// Invoice row: a company logo, the invoice label, status, date and description, the amount,
// and a menu for the PDF and the hosted invoice page.
@Composable
internal fun InvoiceRow(invoice: CustomerInvoice, company: CustomerCompany, onPdfClick: () -> Unit, onHostedClick: () -> Unit) {
    // The tap is enabled only when a PDF link exists, so a row with just a hosted URL does not
    // respond to taps and is reachable only through its menu.
    Row(
        modifier = Modifier.fillMaxWidth()
            // Tapping opens the PDF; no press scaling.
            .tap(enabled = invoice.invoicePdf != null, pressedScale = 1f) { onPdfClick() }
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SupportCompanyLogo(company.name, company.domain, company.logoUrl, 28.dp)
        // The weight makes this column take all leftover width, so the logo, amount and menu keep
        // their natural size while long labels get cut off.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                invoice.label,
                style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = Palette.Ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CustomerSubStatus(invoice.status, false)
                // Prefers the payment date and falls back to the due date; if formatting yields
                // null, a dash is shown instead.
                Text(
                    SupportFormat.gb(invoice.paidAt ?: invoice.dueDate) ?: "-",
                    style = Type.sans(size = 12.sp, color = Palette.Secondary),
                )
            }
            // An empty description adds no line, but a whitespace-only one still renders.
            invoice.description?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    it,
                    style = Type.sans(size = 12.sp, color = Palette.Secondary),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Only an exact "paid" status uses amountPaid, falling back to amountDue when it is null;
        // every other status shows amountDue even if amountPaid is set.
        val amount = if (invoice.status == "paid") invoice.amountPaid ?: invoice.amountDue else invoice.amountDue
        Text(
            SupportFormat.cents(amount, invoice.currency, 2),
            style = Type.sans(size = 14.sp, weight = FontWeight.Medium, color = Palette.Ink),
        )
        // The menu appears only with at least one link, and each item is added only for its own
        // non-null link, so it never opens empty.
        if (invoice.invoicePdf != null || invoice.hostedInvoiceUrl != null) {
            GlassMenu(trigger = { Glyph(Icon.more) }) {
                invoice.invoicePdf?.let { item("View PDF", Icon.file) { onPdfClick() } }
                invoice.hostedInvoiceUrl?.let { item("View on Stripe", Icon.externalLink) { onHostedClick() } }
            }
        }
    }
}
