package company.thetool.everything.features.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Type
import kotlinx.serialization.json.JsonElement

// Lays out a single income row: client name, document label, number and date on the left,
// amount and paid status on the right.
@Composable
fun IncomeRow(element: JsonElement, modifier: Modifier = Modifier) {
    // A null amount becomes 0.0, so such a row is never labelled a refund and shows a zero sum.
    val amount = element["amount"].double ?: 0.0
    val type = element["type"].int
    // A type 400 document with a negative amount is shown as a refund receipt.
    val label = when {
        // This check must stay ahead of the typeLabels lookup, or a negative type 400 amount would
        // get that type's ordinary label.
        type == 400 && amount < 0 -> "Refund receipt"
        else -> typeLabels[type] ?: "Document"
    }
    // Being cancelled only greys and strikes through the amount; the label and paid status stay
    // the same.
    val cancelled = element["cancelled"].boolean

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ContinuousShape(Metrics.listCardRadius))
            .background(Palette.listCard)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Falls back to the embedded customer's company name.
            val client = element["clientName"].string
                ?: element["customer"]["companyName"].string
                ?: "No client"
            Text(
                text = client,
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val sub = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f))
                // A missing number leaves the label followed by a trailing space.
                Text("$label ${element["number"].string ?: ""}", style = sub, maxLines = 1)
                element["date"].date?.let { Text(FinFormat.monthDay(it), style = sub, maxLines = 1) }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = FinFormat.money(amount, element["currency"].string),
                style = Type.sans(14.sp, FontWeight.SemiBold, if (cancelled) Palette.ink.copy(alpha = 0.35f) else Palette.ink)
                    .copy(textDecoration = if (cancelled) TextDecoration.LineThrough else null),
            )
            // Only types 300 and 305 get a Paid or Unpaid line; other types show the amount alone.
            if (type == 300 || type == 305) {
                val paid = element["paid"].boolean
                Text(
                    text = if (paid) "Paid" else "Unpaid",
                    style = Type.sans(11.sp, FontWeight.Medium, if (paid) StatusPalette.success else Palette.ink.copy(alpha = 0.5f)),
                )
            }
        }
    }
}
