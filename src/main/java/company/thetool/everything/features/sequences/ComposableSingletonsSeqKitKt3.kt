/*
 * Holds one shared composable that renders Icon.mic through IconView.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

internal object ComposableSingletonsSeqKitKt3 {
  /**
   * Draws the same icon as `lambda-1` and passes the caller's size and tint on unchanged.
   */
  val `lambda-3`: @Composable (Dp, Color) -> Unit = { size, tint -> IconView(Icon.mic, size, tint = tint) }
}
