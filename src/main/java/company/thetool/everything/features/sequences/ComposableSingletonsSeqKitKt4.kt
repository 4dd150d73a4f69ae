/*
 * Holds one shared composable that renders Icon.video through IconView.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

internal object ComposableSingletonsSeqKitKt4 {
  /**
   * Gives the same output as `lambda-2`, and size and tint pass through without defaults or
   * clamping.
   */
  val `lambda-4`: @Composable (Dp, Color) -> Unit = { size, tint -> IconView(Icon.video, size, tint = tint) }
}
