package company.thetool.everything.ui.kit

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable

/**
 * One icon's two painted variants: a light and a dark drawable. The theme switch swaps the
 * resource instead of tinting the image.
 */
data class IconAsset(
    @DrawableRes val light: Int,
    @DrawableRes val dark: Int = light,
    /** Whether the asset always keeps its own colours. false for the UI glyphs. */
    val multicolor: Boolean = false,
) {
    /** The drawable for the scheme the container is painting in. */
    @Composable
    @DrawableRes
    fun res(): Int = if (Palette.isDark()) dark else light
}
