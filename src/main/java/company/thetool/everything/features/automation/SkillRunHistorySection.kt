/*
 * Adds one lazy-list item that lists a skill's runs, each as a row with a status icon, a status
 * label and a formatted start time. The list is read from runs.value inside the composable item,
 * so replacing that state's value recomposes the section. An empty list shows a hint line instead
 * of rows.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Every run is drawn inside this single item rather than as one item per run, so the whole history
 * composes together however long it is.
 */
internal fun LazyListScope.runHistorySection(runs: MutableState<List<JsonValue>>) = item {
    Column(Modifier.padding(horizontal = Metrics.gutter), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Run history", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        // The hint and the loop are not exclusive branches; with an empty list the loop below
        // simply emits nothing.
        if (runs.value.isEmpty()) Text(
            "No runs yet. Tap Run now to start the first one.",
            style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
        )
        for (run in runs.value) {
            val status = run["status"].text
            // Five known status strings get a fixed label and icon. Any other value, null
            // included, is passed through AreaFormat.capitalized (null as an empty string) and
            // shares the clock icon with "running".
            val (label, icon) = when (status) {
                "completed" -> "Completed" to Icon.check
                "failed" -> "Failed" to Icon.warning
                "opened" -> "Opened" to Icon.play
                "scheduled" -> "Scheduled" to Icon.calendar
                "running" -> "Running" to Icon.clock
                else -> AreaFormat.capitalized(status.orEmpty()) to Icon.clock
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconView(icon, 13.dp)
                // The 1f weight gives the label all leftover width, which pushes the timestamp to
                // the row's end.
                Text(
                    label, modifier = Modifier.weight(1f),
                    style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
                )
                // When started_at yields no date, the let is skipped and orEmpty supplies an empty
                // string, so the row still renders with a blank time.
                Text(
                    run["started_at"].date?.let { AreaFormat.monthDayTime(it) }.orEmpty(),
                    style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                )
            }
        }
    }
}
