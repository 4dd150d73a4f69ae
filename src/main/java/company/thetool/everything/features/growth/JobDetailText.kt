/*
 * Renders one piece of job detail text in 14sp sans, using the ink color at 85% opacity for a
 * slightly muted body style.
 */
package company.thetool.everything.features.growth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
fun JobDetailText(text: String) {
    Text(text, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.85f)))
}
