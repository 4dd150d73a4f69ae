/*
 * Explains, in secondary-colored text, why no best time is picked, quoting the minimum sends a
 * slot needs.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.ReportTimingMinSendsNote(minSends: Double) {
    // toInt truncates minSends toward zero, so 4.9 shows as 4.
    Text(
        "Not enough sends in this period to call a best time. Picks need at least " +
            minSends.toInt() + " sends in a slot; try a longer period.",
        style = Type.sans(14.sp, color = Palette.secondary),
    )
}
