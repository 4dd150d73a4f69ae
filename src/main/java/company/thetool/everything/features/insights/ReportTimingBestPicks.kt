/*
 * Lays out the best-time picks as three ReportPickList sections: windows, hours and days. Each
 * section takes at most the first four entries of its array, in the order the data already has. A
 * one-line summary of the weakest hours is then placed after the spaced Column, not inside it.
 * Labels come from a dowLabel lookup for the day, timingHour for the hour, or both together for
 * windows.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** The best windows, hours and days, then the weakest hours when there are any. */
internal class ReportTimingBestPicks(
    private val best: J, private val minSends: Double, private val noun: String,
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the windows section quotes the threshold in its empty text. toInt() truncates,
            // so a minSends of 4.9 reads "4+ sends".
            ReportPickList(
                title = "Best windows",
                emptyText = "No slot has ${minSends.toInt()}+ sends yet",
                picks = best.get("windows").array.take(4),
                noun = noun,
                label = { pick ->
                    "${dowLabel[pick.get("dow").int] ?: ""} ${timingHour(
                        pick.get("hour").int,
                    )}"
                },
            )
            ReportPickList(
                title = "Best hours",
                emptyText = "Not enough volume",
                picks = best.get("hours").array.take(4),
                noun = noun,
                label = { pick -> timingHour(pick.get("hour").int) },
            )
            ReportPickList(
                title = "Best days",
                emptyText = "Not enough volume",
                picks = best.get("days").array.take(4),
                noun = noun,
                label = { pick -> dowLabel[pick.get("dow").int] ?: "" },
            )
        }
        // worst_hours is not capped like the other lists, so every entry goes into one
        // comma-joined line. For example, an entry with 12 sends renders as its hour followed by
        // "(<pct of rate> of 12)".
        val worst = best.get("worst_hours").array
        if (worst.isNotEmpty()) {
            Text(
                text = "Weakest hours: " + worst.joinToString(", ") { pick ->
                    "${timingHour(pick.get("hour").int)} (${pct(pick.get("rate").num)} of ${pick.get("sends").int})"
                },
                style = Type.sans(
                    fontSize = 12.sp,
                    color = Palette.secondary,
                ),
            )
        }
    }
}
