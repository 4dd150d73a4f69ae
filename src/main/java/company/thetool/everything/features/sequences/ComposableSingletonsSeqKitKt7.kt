/*
 * Holds one shared composable that renders Icon.clock through IconView.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

internal object ComposableSingletonsSeqKitKt7 {
  /**
   * Unlike the SqIcon lambdas, this icon comes from the Icon set, and size and tint pass straight
   * through.
   */
  val `lambda-7`: @Composable (Dp, Color) -> Unit = { size, tint -> IconView(Icon.clock, size, tint = tint) }
}
