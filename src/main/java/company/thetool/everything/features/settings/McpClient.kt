package company.thetool.everything.features.settings

import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.IconAsset

/**
 * An MCP client the connections screen offers: its display name, short
 * description, icon, tint and the page with its setup instructions.
 */
internal data class McpClient(
    val id: String,
    val name: String,
    val blurb: String,
    val icon: IconAsset,
    val tint: Color,
    val setupUrl: String,
)
