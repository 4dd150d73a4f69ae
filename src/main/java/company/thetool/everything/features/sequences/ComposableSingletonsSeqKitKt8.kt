/*
 * Holds one shared composable that draws a string-keyed icon through SqIcon.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

internal object ComposableSingletonsSeqKitKt8 {
  /**
   * It has the same shape as `lambda-5`, with a different key.
   */
  val `lambda-8`: @Composable (Dp, Color) -> Unit = { size, tint -> SqIcon("git-branch", size, tint) }
}
