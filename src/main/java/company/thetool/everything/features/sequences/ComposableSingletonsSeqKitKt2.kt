/*
 * Holds one shared composable that renders Icon.video through IconView.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

internal object ComposableSingletonsSeqKitKt2 {
  /**
   * The object's val is built once, so every caller receives the same lambda instance.
   */
  val `lambda-2`: @Composable (Dp, Color) -> Unit = { size, tint -> IconView(Icon.video, size, tint = tint) }
}
