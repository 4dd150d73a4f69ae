/*
 * Shows one customer's payments as a section whose header count is the full payment total. The
 * list is sorted once per composition, and the local `expanded` flag picks either every row or the
 * first three. The same flag also drives the toggle label and the chevron's animated rotation.
 * Each row combines the net amount, an optional refund badge, a description/date line, an
 * inherited-source note and a status.
 */
package company.thetool.everything.features.support

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// The payments card lists a customer's payments, newest first, with refund badges
// and an expand toggle.
@Composable
internal fun PaymentsCard(details: CustomerDetailData) {
    // Held with remember only, so the expanded state lasts while this composable stays in the
    // composition.
    var expanded by remember { mutableStateOf(false) }
    // Compares b to a, giving descending order on the raw paidAt text; a null paidAt becomes an
    // empty string, which sorts after any non-empty value.
    val sorted = details.payments.sortedWith { a, b -> compareValues(b.paidAt ?: "", a.paidAt ?: "") }
    // take(3) on a list of three or fewer returns every item, so short lists look the same in both
    // states.
    val shown = if (expanded) sorted else sorted.take(3)
    SupportSection("Payments", details.payments.size) {
        if (sorted.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                for (p in shown) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every row uses the customer company's logo, not a per-payment one.
                        SupportCompanyLogo(details.company.name, details.company.domain, details.company.logoUrl, 28.dp)
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Shows the net amount, e.g. amount 5000 with amountRefunded 2000
                                // passes 3000 to the formatter.
                                Text(SupportFormat.cents(p.amount - p.amountRefunded, p.currency, 2), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                                // The badge appears for any refunded amount above zero, partial
                                // refunds included.
                                if (p.amountRefunded > 0) SupportBadge("Refunded", Adaptive.current(SupportColors.amber))
                            }
                            // listOfNotNull drops a missing description or date, so the separator
                            // appears only between two present parts.
                            Text(
                                listOfNotNull(p.description, SupportFormat.format(p.paidAt, "d MMM yyyy")).joinToString(" · "),
                                style = Type.sans(12.sp, color = Palette.secondary),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            // Payments inherited from the parent company show their source.
                            if (p.id in details.inheritedPaymentIds) {
                                // Nothing is shown when the parent company or its name is null.
                                details.parentCompany?.name?.let { Text("via $it", style = Type.sans(10.sp, color = Palette.secondary)) }
                            }
                        }
                        CustomerSubStatus(p.status, false)
                    }
                }
            }
            // Expand/collapse toggle, only when there are more than three payments.
            if (sorted.size > 3) {
                // Animates the chevron between 0 and 180 degrees each time `expanded` flips.
                val chevron by animateFloatAsState(if (expanded) 180f else 0f, label = "chev")
                // The whole full-width row is the tap target and toggles the flag that also
                // decides `shown`.
                Row(Modifier.fillMaxWidth().tap { expanded = !expanded }, horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                    Text(if (expanded) "Show less" else "Show all ${sorted.size}", style = Type.sans(12.sp, color = Palette.secondary))
                    IconView(Icon.chevronDown, 11.dp, Modifier.rotate(chevron), Palette.secondary)
                }
            }
        } else SupportQuiet("No payments linked.")
    }
}
