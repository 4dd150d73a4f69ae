/*
 * Holds one shared composable that draws a string-keyed icon through SqIcon.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object ComposableSingletonsSeqKitKt6 {
  /**
   * Only the key differs from `lambda-5`, and the arguments pass through unchanged.
   */
  val `lambda-6`: @Composable (Dp, Color) -> Unit = { size, tint -> SqIcon("claude", size, tint) }
}
