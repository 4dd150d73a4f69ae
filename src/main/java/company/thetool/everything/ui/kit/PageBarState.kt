package company.thetool.everything.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot

class PageBarState {
  var headerGone by mutableStateOf(false)
  /**
   * This is not Compose state, so setting it recomputes nothing until the next layout pass. At 0 a
   * header only counts as gone once it lies fully above the root.
   */
  internal var barBottomPx: Float = 0f

  // Marks the header as gone once its bottom edge scrolls above the bar's bottom.
  fun headerModifier(): Modifier = Modifier.onGloballyPositioned { c ->
    val gone = c.positionInRoot().y + c.size.height < barBottomPx
    // Writes only on change, because each write would invalidate readers on every layout pass.
    if (gone != headerGone) headerGone = gone
  }
}
