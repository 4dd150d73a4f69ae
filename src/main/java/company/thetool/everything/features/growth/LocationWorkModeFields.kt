/*
 * Shows the job's location, work mode and posted time as rows. Tapping location or work mode
 * stores a FieldEdit in editing with the field key, label and current value. Posted is read-only.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportFormat

@Composable
fun ColumnScope.LocationWorkModeFields(j: SJ, editing: MutableState<FieldEdit?>) {
    Prop("Location", j["location"].text) {
        editing.value = FieldEdit("location", "Location", j["location"].str)
    }
    Prop(
        "Work mode",
        j["remote_type"].text?.let { JobItem.pretty(it) },
    ) {
        // Work mode is edited from a fixed list of code-to-label pairs.
        editing.value = FieldEdit(
            "remote_type", "Work mode", j["remote_type"].str, listOf(
                "remote" to "Remote",
                "hybrid" to "Hybrid",
                "on_site" to "On-site",
            ),
        )
    }
    // The Posted row is left out entirely when posted_at has no text.
    j["posted_at"].text?.let { InfoRow("Posted", SupportFormat.relative(it)) }
}
