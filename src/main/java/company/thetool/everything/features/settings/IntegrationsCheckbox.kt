/*
 * Draws a settings checkbox and a small icon-and-label stat row. The checkbox holds no state of
 * its own: the caller passes checked and receives the toggled value through onChange. The box
 * changes only when the caller passes a new checked value back in.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * When disabled, the box renders at half opacity and passes !disabled as the first argument to
 * tap. A tap on an enabled, unchecked box plays the selection haptic and calls onChange(true).
 */
@Composable
fun IntegrationsCheckbox(checked: Boolean, disabled: Boolean = false, onChange: (Boolean) -> Unit) {
    // 28 dp hit box; the 18 dp visual stays centered inside it.
    Box(
        modifier = Modifier
            .size(28.dp)
            .alpha(if (disabled) 0.5f else 1f)
            .tap(!disabled, false) { Haptic.selection(); onChange(!checked) },
        contentAlignment = Alignment.Center,
    ) {
        // One shape serves both background and border, so the fill and the outline share the same
        // corners.
        val shape = ContinuousShape(5.dp)
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(if (checked) Palette.ink else Palette.ground, shape)
                .border(1.dp, if (checked) Palette.ink else Palette.hairline, shape),
            contentAlignment = Alignment.Center,
        ) {
            // Unchecked leaves an empty ground-colored square with a hairline border.
            if (checked) IconView(Icon.check, size = 12.dp, tint = Palette.onInk)
        }
    }
}

@Composable
fun IntegrationsStat(icon: IconAsset, text: String) {
    // Icon and text share the secondary tint and sit 4 dp apart.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        IconView(icon, size = 13.dp, tint = Palette.secondary)
        Text(text, style = Type.sans(14.sp, tint = Palette.secondary))
    }
}
