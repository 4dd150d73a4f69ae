package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Shows the stored employee count with a growth badge when one exists; otherwise falls back to an
 * editable employee range.
 */
internal class CompanyOverviewEmployeesValue(
    private val record: JsonObject,
    private val valueStyle: TextStyle,
    private val scope: CoroutineScope,
    private val model: RecordDetailModel,
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(
        p1: RowScope,
        p2: Composer,
        p3: Int,
    ) {
        // Skips only when p3 reports no forced or changed input and the composer allows skipping.
        if ((p3 and 0x11) == 0x10 && p2.skipping) {
            p2.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1468883775,
                p3,
                -1,
                "company.thetool.everything.features.records.CompanyOverview.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CompanyDetailScreen.kt:321)",
            )
        }
        val employees = record.intOf("employee_count")
        // Each branch opens a group under its own key, so switching between count and range
        // replaces the slots instead of reusing them.
        if (employees != null) {
            p2.startReplaceGroup(-1508635899)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = RecordFormat.count(employees),
                    style = valueStyle,
                )
                RecordGrowthBadge(model.growth)
            }
            p2.endReplaceGroup()
        } else {
            p2.startReplaceGroup(-1508627309)
            val employeeRange = record.text("employee_range")
            // Nested inside the else-branch group; the outer group is closed after
            // RecordInlineText, so both ends must stay in order.
            p2.startReplaceGroup(-1508625139)
            // Kept until scope or model changes; an empty entry saves null for employee_range.
            val onSave =
                p2.cache(p2.changedInstance(scope) or p2.changed(model)) {
                    { value: String -> companyOverviewSave(scope, model, "employee_range", value.ifEmpty { null }) }
                }
            p2.endReplaceGroup()
            RecordInlineText(
                employeeRange,
                onSave = onSave,
                placeholder = "e.g. 51-200",
                textStyle = valueStyle,
            )
            p2.endReplaceGroup()
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
