/*
 * Draws four thin bars whose heights pulse through one shared infinite transition. Each bar starts
 * its cycle 110ms after the one before it, so the peak seems to run along the row.
 */
package company.thetool.everything.nav

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Palette

/** Loading mark for embedded web pages: four bars rising and falling one after another. */
@Composable
fun WaveLoader(modifier: Modifier = Modifier) {
    val wave = rememberInfiniteTransition(label = "wave")
    val color = Palette.tertiary
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each bar's scale goes from 0.35 to 1 over 420ms and back again in reverse, a full rise
        // and fall taking 840ms. The bars' cycles start at 0, 110, 220 and 330ms.
        repeat(4) { i ->
            val scale by wave.animateFloat(
                initialValue = 0.35f, targetValue = 1f, label = "bar$i",
                animationSpec = infiniteRepeatable(tween(420), RepeatMode.Reverse, StartOffset(i * 110)),
            )
            // The scale is applied in the graphics layer, so only drawing changes and each bar
            // keeps its 4x20dp layout slot. With the default centre pivot, a bar grows and shrinks
            // about its middle.
            Box(Modifier.size(4.dp, 20.dp).graphicsLayer { scaleY = scale }.background(color, RoundedCornerShape(2.dp)))
        }
    }
}
