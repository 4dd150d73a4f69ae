/*
 * Lays out the company overview rows and the headcount growth pill. The card builds one value
 * style and passes it, with the record, scope and model, to the Employees, Founded and Type rows,
 * so they share one look and one save path.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewInfoCard(record: JsonObject, scope: CoroutineScope, model: RecordDetailModel) {
    // This style is built once here and shared by all three rows: 14sp ink at 80% opacity.
    val valueStyle = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.8f))
    RecordInfoRow("Employees") { CompanyOverviewEmployeesValue(record, valueStyle, scope, model) }
    RecordInfoRow("Founded") { CompanyOverviewFoundedValue(record, valueStyle, scope, model) }
    RecordInfoRow("Type") { CompanyOverviewTypeValue(record, valueStyle, scope, model) }
}

/** The company's headcount change in percent, as a small green or red pill; nothing without one. */
@Composable
internal fun RecordGrowthBadge(growth: JsonObject?) {
    // The pct key is tried first, then percent. If growth is null or neither key gives a number,
    // the badge emits nothing.
    val pct = growth?.let { it["pct"].asDouble() ?: it["percent"].asDouble() } ?: return
    val up = pct >= 0
    // Zero counts as growth and shows "+0%" in green. 12.4 shows "+12%", and -3.6 shows "-4%"
    // because %.0f rounds and adds its own minus sign.
    Text(
        (if (up) "+" else "") + "%.0f%%".format(pct),
        style = Type.sans(12.sp, color = if (up) Palette.sage else Palette.danger),
        modifier = Modifier.clip(ContinuousShape(8.dp)).background(Palette.oat).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}
