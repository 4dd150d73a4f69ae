/*
 * Renders the subscriptions section of a customer detail view, with the subscription count in its
 * header. An empty list shows a quiet placeholder. Otherwise each subscription gets a name row
 * with a status badge, a one-line billing summary, and, when it is inherited, a pill naming the
 * parent company.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun Subscriptions(d: CustomerDetailData) = SupportSection("Subscriptions", count = d.subscriptions.size) {
    if (d.subscriptions.isEmpty()) SupportQuiet("No subscriptions linked.")
    else Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        d.subscriptions.forEach { sub ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A null productName falls back to "Subscription". weight(1f) lets the name
                    // take the leftover width, so the status badge keeps its space and a long name
                    // is cut to one ellipsized line.
                    Text(
                        sub.productName ?: "Subscription",
                        style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
                        modifier = Modifier.weight(1f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    CustomerSubStatus(sub.status, sub.cancelAtPeriodEnd)
                }
                val billing = buildString {
                    append(SupportFormat.cents(sub.amount, sub.currency, 2))
                    // Quantity appears only above one and is shown as an integer; quantity 3 with
                    // interval "month" appends " × 3/month" after the amount.
                    if (sub.quantity > 1) append(" × ${sub.quantity.toInt()}")
                    sub.interval?.let { append("/$it") }
                    if (sub.discountPercent > 0) append(" (${SupportFormat.trimmed(sub.discountPercent)}% off)")
                    // The date suffix is skipped when format returns null. Inactivity is checked
                    // before cancelAtPeriodEnd, so an inactive subscription always reads "ended".
                    SupportFormat.format(sub.currentPeriodEnd, "d MMM yyyy")?.let {
                        val lead = when {
                            !sub.isActive -> "ended"
                            sub.cancelAtPeriodEnd -> "ends"
                            else -> "renews"
                        }
                        append(" · $lead $it")
                    }
                }
                Text(
                    billing,
                    style = Type.sans(12.sp, color = Palette.secondary),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The pill needs both an inherited id and a non-null parent company name.
                if (sub.id in d.inheritedSubscriptionIds) d.parentCompany?.name?.let { parentName ->
                    SupportPill { SubscriptionSourceLabel(parentName)(this) }
                }
            }
        }
    }
}
