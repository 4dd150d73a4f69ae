/*
 * Draws a row of deal-stage buckets that scrolls sideways, each showing a stage's coloured dot,
 * its label and its count, and tapping a bucket toggles that stage as a filter. DealBuckets reads
 * store.buckets and store.stageFilter and changes state only through store.toggleStage, so
 * selection lives in the store and the buckets restyle from it. BucketsSkeleton repeats the same
 * minimum width, shape, fill and padding inside a SkeletonPulse, so the loading row sizes like the
 * loaded one.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.BlockText
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun DealBuckets(store: DealsStore, modifier: Modifier = Modifier) {
    // Each bucket has a min-width and hugs its own content; the buckets
    // scroll sideways as a group.
    Row(
        modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = Metrics.gutter),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each bucket entry is destructured into its stage and count; stage.value is the key
        // checked against the filter and passed to toggleStage.
        store.buckets.forEach { (stage, count) ->
            val selected = stage.value in store.stageFilter
            // One shape per bucket keeps the clip and the border on the same outline.
            val shape = ContinuousShape(16.dp)
            // Clip comes before background so the fill follows the rounded shape. Alpha dims only
            // when a filter is active: with filter {a}, bucket a stays at 1 and the others drop to
            // 0.9, while an empty filter keeps all of them at 1.
            Column(
                Modifier
                    // A floor, not a fixed size.
                    .defaultMinSize(minWidth = 128.dp)
                    .clip(shape)
                    // The active state uses the tab colour.
                    .background(if (selected) Palette.tabActive else Adaptive.current(DealColumnFill))
                    .border(
                        if (selected) 1.dp else 0.5.dp,
                        if (selected) Palette.ink.copy(alpha = 0.2f) else Palette.hairline,
                        shape,
                    )
                    .alpha(if (store.stageFilter.isEmpty() || selected) 1f else 0.9f)
                    .tap { store.toggleStage(stage.value) }
                    .padding(horizontal = 14.dp, vertical = 11.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    DealStageDot(stage.color, 9.dp)
                    // The label is held to one line and shown at 60% ink unless its bucket is
                    // selected.
                    Text(
                        stage.label,
                        maxLines = 1,
                        style = Type.sans(
                            12.sp,
                            FontWeight.Medium,
                            if (selected) Palette.ink else Palette.ink.copy(alpha = 0.6f),
                        ),
                    )
                }
                // The count is interpolated as a bare number with no formatting.
                Text("$count", style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink))
            }
        }
    }
}

/** Stand-in for the stage buckets row while it is loading. */
@Composable
internal fun BucketsSkeleton() {
    SkeletonPulse {
        // A handful of stand-in pills.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The skeleton draws five fixed pills, whatever number of buckets later loads.
            repeat(5) {
                // The pills copy the real buckets' minimum width, shape, fill and padding, with a
                // 19 dp text block standing in for the label height.
                Box(
                    Modifier.defaultMinSize(minWidth = 128.dp)
                        .clip(ContinuousShape(16.dp))
                        .background(Adaptive.current(DealColumnFill))
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                ) { BlockText("", w = 90.dp, h = 19.dp) }
            }
        }
    }
}
