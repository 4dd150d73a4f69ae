/*
 * Draws an 8 dp circle filled with the given color.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun StatusDot(dot: Color) {
    // The size comes before the background, so the circle fills exactly the 8 dp square.
    Box(
        Modifier
            .size(8.dp)
            .background(dot, CircleShape),
    )
}
