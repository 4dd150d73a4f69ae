/*
 * Maps a permission profile from an SJ node and gives it a display color parsed from its color
 * string.
 */
package company.thetool.everything.features.settings

import androidx.compose.ui.graphics.Color

data class PermissionsProfile(
    val id: String,
    val name: String,
    val description: String?,
    val color: String?,
    val isSystem: Boolean,
    val systemKey: String?,
) {
    /**
     * Uses a fixed default color whenever SettingsTheme.hex returns null.
     */
    val dot: Color get() = SettingsTheme.hex(color) ?: Color(0xFF94A3B8)
    companion object {
        fun of(j: SJ) = PermissionsProfile(
            id = j["id"].str,
            name = j["name"].str,
            description = j["description"].text,
            color = j["color"].text,
            isSystem = j["is_system"].isTrue,
            systemKey = j["system_key"].text,
        )
    }
}
