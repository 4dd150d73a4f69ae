/*
 * Renders a wrapped set of circular colour swatches from StatusPalette and reports the tapped
 * swatch's hex string through onChange. Selection is not stored here: a swatch is outlined only
 * when its hex matches the value passed in.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// Draws the selectable colour swatches, each tappable and labelled, with the chosen one outlined.
@Composable internal fun ColorSwatches(value: String, onChange: (String) -> Unit) {
    SettingsFlow(spacing = 4.dp) {
        StatusPalette.swatches.forEach { (name, rgb) ->
            val hex = StatusPalette.hexString(rgb)
            // Letter case is ignored, so a stored value that differs only in case still marks its
            // swatch as selected.
            val selected = hex.equals(value, ignoreCase = true)
            // The unselected border is transparent rather than absent, so every swatch keeps the
            // same size.
            Box(
                Modifier.size(26.dp)
                    .border(2.dp, if (selected) Palette.ink else Color.Transparent, CircleShape)
                    .tap(haptic = false, onTap = remember(onChange, hex) { { Haptic.selection(); onChange(hex) } })
                    .semanticsLabel(name),
                contentAlignment = Alignment.Center,
            ) {
                // The OR forces the alpha byte to full opacity, so rgb 0x00FF00 is drawn as
                // 0xFF00FF00.
                Box(Modifier.size(14.dp).clip(CircleShape).background(Color(0xFF000000 or rgb)))
            }
        }
    }
}
