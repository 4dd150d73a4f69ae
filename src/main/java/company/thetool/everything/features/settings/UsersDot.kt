package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette

/**
 * status reads the theme, so it must run in composition; role uses fixed colours and works
 * anywhere.
 */
internal object UsersDot {
    /** Role pill colour: one tint for owner, one for admin, one for any other role. */
    fun role(role: String): Color = when (role) {
        "owner" -> Color(0xFFDCEAD8)
        "admin" -> Color(0xFFDCE8F0)
        else -> Color(0xFFE5DCC8)
    }

    /** Status dot: active uses the theme's success colour, invited a fixed tint, anything else faint ink. */
    @Composable
    fun status(status: String): Color = when (status) {
        "active" -> SettingsTheme.success
        "invited" -> Color(0xFFF5EBC8)
        else -> Palette.ink.copy(alpha = 0.30f)
    }
}
