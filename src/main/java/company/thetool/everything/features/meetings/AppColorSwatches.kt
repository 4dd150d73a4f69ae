/*
 * Renders the colour choices for a meeting as round swatches: an "auto" swatch, one swatch for
 * each entry in MtgColors.appColors, and a plain preview dot when a custom hex colour is set. The
 * choice lives in two shared states. appColor holds the chosen id. Picking any swatch clears
 * customHex, so a swatch shows as selected only while no custom hex is set.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Palette

@Composable
internal fun AppColorSwatches(
    appColor: MutableState<String>,
    customHex: MutableState<String?>,
    dark: Boolean,
) {
    // Auto counts as selected only when customHex is null and appColor is exactly "auto".
    Swatch("auto", Palette.oat, "Auto (by meeting type)", customHex.value == null && appColor.value == "auto", {
        appColor.value = "auto"
        customHex.value = null
    })
    for ((id, label) in MtgColors.appColors) {
        // Each dot's colour is worked out from its id through paletteFor and then palette with the
        // dark flag, so the dots change with dark mode.
        Swatch(id, MtgColors.palette(MtgColors.paletteFor(id), dark).inkMuted, label, customHex.value == null && appColor.value == id, {
            appColor.value = id
            customHex.value = null
        })
    }
    // Reading the value once into a local lets the null check smart-cast it for the preview below.
    val hex = customHex.value
    if (hex != null) {
        // Preview dot for a custom hex colour that is not one of the app colours
        Box(
            modifier = Modifier.size(28.dp)
                .clip(CircleShape)
                .background(MtgColors.custom(hex, dark).inkMuted)
                .border(2.dp, Palette.ink, CircleShape)
        )
    }
}
