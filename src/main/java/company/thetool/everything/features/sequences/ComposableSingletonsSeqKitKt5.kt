/*
 * Holds one shared composable that draws a string-keyed icon through SqIcon.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object ComposableSingletonsSeqKitKt5 {
  /**
   * Size and tint reach SqIcon unchanged.
   */
  val `lambda-5`: @Composable (Dp, Color) -> Unit = { size, tint -> SqIcon("check-square", size, tint) }
}
