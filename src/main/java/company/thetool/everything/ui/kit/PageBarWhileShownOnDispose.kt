/*
 * Calls the given hide callback when Compose disposes the effect returning it.
 */
package company.thetool.everything.ui.kit

import androidx.compose.runtime.DisposableEffectResult

class PageBarWhileShownOnDispose(private val onHide: () -> Unit) : DisposableEffectResult {

  override fun dispose() {
    onHide.invoke()
  }
}
