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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// ---------- Empty state + totals -------------------------------------------
// View: Empty state.
@Composable
fun FinEmpty(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 50.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconView(Icon.navFinance, 26.dp, tint = Palette.ink.copy(alpha = 0.5f))
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        // The column only centres the text block, so a body that wraps onto several lines needs
        // its own centred alignment.
        Text(body, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
            textAlign = TextAlign.Center)
    }
}

// View: Totals row. A row of label-over-amount cells in the given currency;
// with more than two cells the amounts step down to a smaller size.
@Composable
internal fun FinanceTotals(
    items: List<Pair<String, Double>>,
    currency: String?,
    modifier: Modifier = Modifier.padding(horizontal = Metrics.gutter),
) {
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // An empty list draws an empty row with no cells.
        items.forEach { (label, amount) ->
            Column(
                Modifier.weight(1f).background(Palette.card, ContinuousShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // Labels keep to one line; longer text is clipped.
                Text(label, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1)
                // Amounts shrink to 16sp once there are three or more cells, since each cell then
                // gets a narrower share of the row. They stay on one line and end in an ellipsis,
                // so a long figure is cut short rather than wrapping and making its cell taller.
                Text(
                    FinFormat.money(amount, currency),
                    style = Type.sans(if (items.size > 2) 16.sp else 18.sp, FontWeight.Bold, Palette.ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
