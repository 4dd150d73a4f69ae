/*
 * Draws loading placeholder bars in a column that starts 60 dp down, with 18 dp gaps between bars.
 * Each bar is a rounded rectangle in the skeleton colour, placed within the width that lies to the
 * right of the leading column.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette

// Each block is (start fraction, width fraction, height in dp) of the width right of the leading column.
@Composable
internal fun BoxWithConstraintsScope.GridSkeletonBlocks(
    leading: Dp,
    blocks: List<Triple<Float, Float, Int>>
) {
    val itemWidth = maxWidth - leading
    Column(Modifier.padding(top = 60.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
        for (i in blocks) {
            // The start padding adds leading to the fractional offset. With maxWidth 400 dp and
            // leading 56 dp, itemWidth is 344, so block (0.25, 0.5, 40) starts at 142 dp and is
            // 172 dp wide and 40 dp tall.
            Box(
                Modifier.padding(start = itemWidth * i.first + leading).width(itemWidth * i.second).height(i.third.dp).clip(ContinuousShape(10.dp)).background(Palette.skeleton)
            )
        }
    }
}
