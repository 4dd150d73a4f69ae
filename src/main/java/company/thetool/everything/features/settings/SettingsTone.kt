/*
 * Maps each settings status tone to a foreground ink and a translucent fill; Good and Live share
 * both colours, so they render identically.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Palette

internal enum class SettingsTone {
    Neutral, Good, Attention, Problem, Live, External;

    /**
     * Neutral dims the palette ink to 80% alpha; the other tones read SettingsTheme's composable
     * inks, so this getter only works inside composition.
     */
    val ink @Composable get() = when (this) {
        Neutral -> Palette.ink.copy(alpha = 0.8f)
        Good, Live -> SettingsTheme.goodInk
        Attention -> SettingsTheme.attentionInk
        Problem -> SettingsTheme.problemInk
        External -> SettingsTheme.externalInk
    }

    /** The tonal background paired with [ink]. */
    val fill @Composable get() = when (this) {
        Neutral -> Palette.oat
        Good, Live -> SettingsTheme.emerald.copy(alpha = 0.12f)
        // Amber gets a slightly stronger tint than the other hues.
        Attention -> SettingsTheme.amber.copy(alpha = 0.14f)
        Problem -> SettingsTheme.red.copy(alpha = 0.12f)
        External -> SettingsTheme.violet.copy(alpha = 0.12f)
    }
}
