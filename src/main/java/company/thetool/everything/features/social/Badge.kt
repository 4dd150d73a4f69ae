package company.thetool.everything.features.social

import androidx.compose.ui.graphics.Color

/** A small label with its fill and text colours. */
private data class Badge(val label: String, val fill: Color, val ink: Color)
