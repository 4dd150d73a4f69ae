/*
 * Shows salary, employment type and seniority as tappable rows. Each tap stores a FieldEdit in
 * editing with the field key, label and current value. Type also gets a fixed option list.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

@Composable
fun ColumnScope.SalaryTypeSeniorityFields(j: SJ, editing: MutableState<FieldEdit?>) {
    Prop("Salary", j["salary_range"].text) {
        editing.value = FieldEdit("salary_range", "Salary", j["salary_range"].str)
    }
    Prop(
        "Type",
        j["employment_type"].text?.let { JobItem.pretty(it) },
    ) {
        editing.value = FieldEdit(
            "employment_type", "Type", j["employment_type"].str, listOf(
                "full_time" to "Full-time",
                "part_time" to "Part-time",
                "contract" to "Contract",
                "internship" to "Internship",
            ),
        )
    }
    // Unlike Type, seniority is shown raw and its edit carries no option list.
    Prop("Seniority", j["seniority_level"].text) {
        editing.value = FieldEdit("seniority_level", "Seniority", j["seniority_level"].str)
    }
}
