package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.dp

/**
 * Metrics shared by dropdown-style panels, so they keep the same shape.
 */
object PanelStyle {
	/** Corner radius of a panel card. */
	val radius = 26.dp

	/** Fixed panel width. */
	val width = 280.dp

	/** Horizontal inset a row's text/icon starts at. */
	val rowInsetX = 18.dp

	/** Vertical padding either side of a row's line of text. */
	val rowInsetY = 11.dp
}
