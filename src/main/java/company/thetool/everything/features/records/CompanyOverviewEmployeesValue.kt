/*
 * Shows a company's headcount: a read-only formatted count with a growth badge when employee_count
 * is present, or else an editable employee_range field saved through companyOverviewSave.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

@Composable
internal fun CompanyOverviewEmployeesValue(record: JsonObject, valueStyle: TextStyle, scope: CoroutineScope, model: RecordDetailModel) {
    // The branch depends on null, not zero, so a count of 0 still shows the read-only row.
    val employees = record.intOf("employee_count")
    if (employees != null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = RecordFormat.count(employees),
                style = valueStyle,
            )
            // The badge draws nothing when model.growth has no usable percentage, which leaves
            // just the count.
            RecordGrowthBadge(model.growth)
        }
    } else {
        // An empty entry saves null for employee_range.
        RecordInlineText(
            record.text("employee_range"),
            onSave = { value: String -> companyOverviewSave(scope, model, "employee_range", value.ifEmpty { null }) },
            placeholder = "e.g. 51-200",
            textStyle = valueStyle,
        )
    }
}
