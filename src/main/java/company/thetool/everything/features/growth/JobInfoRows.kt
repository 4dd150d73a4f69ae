/*
 * Shows a job's saved time and source as info rows, each skipped when absent, plus an editable
 * apply-link row.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat

@Composable
fun ColumnScope.JobInfoRows(
    job: SJ,
    editing: MutableState<FieldEdit?>,
) {
    job.get("saved_at").text?.let { InfoRow("Saved", SupportFormat.relative(it)) }
    job.get("source").text?.let { InfoRow("Source", JobItem.pretty(it)) }
    // Tapping sets the shared editing state to a FieldEdit for apply_url, seeded with its current
    // str value.
    Prop(
        label = "Apply link",
        value = job.get("apply_url").text,
        onClick = { editing.value = FieldEdit("apply_url", "Apply link", job.get("apply_url").str) },
    )
}
