package company.thetool.everything.features.finance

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
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonElement

@Composable
private fun BankTxnRow(txn: J, modifier: Modifier = Modifier) {
    // A missing or non-numeric amount shows as 0.0.
    val amount = txn["amount"].double ?: 0.0
    // counterpartyName wins over counterparty. If both are absent, the logo gets null and the
    // title falls back to "Transaction".
    val counterparty =
        txn["counterpartyName"].text
            ?: txn["counterparty"].text

    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CompanyLogo(counterparty, null, 36.dp)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                counterparty ?: "Transaction",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                txn["method"].text?.let {
                    Text(it, maxLines = 1, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                }
                txn["category"].text?.let {
                    Text(
                        FinFormat.capitalized(it),
                        maxLines = 1,
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                }
                txn["occurredAt"].date?.let {
                    Text(
                        FinFormat.monthDay(it),
                        maxLines = 1,
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                }
            }
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Only a strictly positive amount gets "+" and the success colour, so zero stays
            // unsigned and in ink.
            val sign = if (amount > 0) "+" else ""
            // The currency is always USD, whatever the transaction holds.
            Text(
                "$sign${FinFormat.money(amount, "USD")}",
                style = Type.sans(
                    14.sp,
                    FontWeight.SemiBold,
                    if (amount > 0) StatusPalette.success else Palette.ink,
                ),
            )
            // Only the exact lowercase "pending" shows the label.
            if (txn["status"].text == "pending") {
                Text("Pending", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
            }
        }
    }
}

/**
 * Lower numbers mean more severe, so an ascending sort puts critical items first. "error" and
 * "warn" rank the same as "critical" and "warning". A missing or unknown severity gets 3 and sorts
 * after "info".
 */
private fun healthSeverity(element: JsonElement): Int =
    when (J(element)["severity"].text) {
        "critical", "error" -> 0
        "warning", "warn" -> 1
        "info" -> 2
        else -> 3
    }
