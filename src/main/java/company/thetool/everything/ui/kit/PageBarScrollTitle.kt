/*
 * Wraps a page title string as composable content that runs inside an animated-visibility scope.
 */
package company.thetool.everything.ui.kit

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

private class PageBarScrollTitle(private val scrollTitle: String) {

  /**
   * Renders the title on one line in semibold 17sp ink sans type.
   */
  val content: @Composable AnimatedVisibilityScope.() -> Unit = {
    Text(
      text = scrollTitle,
      maxLines = 1,
      style = Type.sans(size = 17.sp, weight = FontWeight.SemiBold, color = Palette.ink),
    )
  }
}
