/*
 * Immutable record of strings, an icon and a tint; as a data class it compares by value and
 * supports copy.
 */
package company.thetool.everything.features.settings

import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.IconAsset

data class AgentDef(
    val id: String, val vendor: String, val cli: String, val installUrl: String,
    val statusColumn: String, val icon: IconAsset, val tint: Color,
)
