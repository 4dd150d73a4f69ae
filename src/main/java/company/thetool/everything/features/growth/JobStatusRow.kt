/*
 * Draws a section header for one job status inside the lazy list. The header is a row holding a
 * small round colored dot, the status label and the number of jobs passed in. The status supplies
 * both the label and the color key given to SupportColors.dot, while the jobs list is used only
 * for its size. The item is invoked by the list with its scope, composer and change flags, and it
 * skips its body when the flags and the composer allow.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class JobStatusRow(private val status: JobStatus, private val jobs: List<JobItem>) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, composer: Composer, i: Int) {
        // When the flag test and composer.skipping both hold, the header from the previous
        // composition is kept unchanged.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1193148406,
                    i,
                    -1,
                    "company.thetool.everything.features.growth.JobsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (JobsScreen.kt:230)"
                )
            }
            // The row is indented by the gutter and sits 8 dp down. There is 7 dp between the dot,
            // the label and the count, and all three are centered vertically.
            Row(
                Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp),
                Arrangement.spacedBy(7.dp),
                Alignment.CenterVertically,
                { _: RowScope, _: Composer, _: Int ->
                    Box(
                        Modifier.size(8.dp).background(SupportColors.dot(status.color, composer, 0), CircleShape),
                        composer,
                        0
                    )
                    // The label uses semibold text at 75% ink alpha. The count after it uses 45%,
                    // so the label reads stronger.
                    Text(
                        status.label, null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        Type.sans(13.sp, FontWeight.SemiBold, Palette.getInk(composer, 6).copy(alpha = 0.75f)),
                        composer, 0, 0, 65534
                    )
                    // Only the list size is shown: three jobs show "3" and an empty list shows
                    // "0".
                    Text(
                        jobs.size.toString(), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null,
                        Type.sans(12.sp, color = Palette.getInk(composer, 6).copy(alpha = 0.45f)),
                        composer, 0, 0, 65534
                    )
                },
                composer,
                432,
                0
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
