/*
 * Expands one team bucket into a line per detail bucket, each listing the non-zero values of the
 * chosen columns. The values grid in m is indexed first by bucket index and then by column index.
 * labels is indexed by bucket index. columnIdx picks columns from allColumns, whose labels prefix
 * each value. The AnimatedVisibilityScope receiver means callers invoke it from
 * animated-visibility content.
 */
package company.thetool.everything.features.insights

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Inline detail under a team bucket: for each detail bucket, the non-zero values of the
 * chosen columns, each prefixed with its column label.
 */
@Composable
internal fun AnimatedVisibilityScope.ReportTeamBucketContent(
    m: J,
    labels: List<String>,
    columnIdx: List<Int>,
    detail: List<Int>,
    grain: String,
    allColumns: List<J>,
) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .background(InsightPalette.muted.copy(alpha = 0.35f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
            // With no detail buckets, only this message shows, and it names the grain. For
            // example, grain "week" gives "No activity in any week of this period."
            if (detail.isEmpty()) Text(
                "No activity in any $grain of this period.",
                modifier = Modifier.padding(14.dp),
                style = Type.sans(11.sp, color = Palette.tertiary),
            )
            // A missing label becomes an empty string. Zero, negative or non-numeric values are
            // dropped, so a bucket with a "Calls" column of 3 and an "Emails" column of 0 lists
            // only "Calls" followed by 3 formatted as a count. A bucket whose chosen values are
            // all dropped still gets a BucketDetail with an empty list.
            detail.forEach { index ->
                BucketDetail(
                    labels.getOrElse(index) { "" },
                    columnIdx.mapNotNull { ci ->
                        m.get("values").get(index).get(ci).getNum()
                            .takeIf { it > 0 }?.let { "${allColumns[ci].get("label").getStr()} ${InsightFormat.count(it)}" }
                    },
                )
            }
        }
}
