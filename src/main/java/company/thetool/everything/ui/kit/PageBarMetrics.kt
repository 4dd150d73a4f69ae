package company.thetool.everything.ui.kit

import androidx.compose.ui.unit.dp

/// Chrome geometry shared by the page bars (pills, bubbles, back and more
/// glyphs, bar height).
object PageBarMetrics {
  val glyph = 18.dp
  val back = 28.dp
  val more = 19.dp
  /**
   * At 44dp a bubble fits inside the 52dp bar height.
   */
  val bubble = 44.dp
  val height = 52.dp
}
