/*
 * Wraps launchMercurySync as a no-argument function object that captures its six arguments, so it
 * can be used wherever a () -> Unit handler is expected.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class MercuryIntegrationSyncClick(
  private val flag: Boolean,
  private val firstText: String,
  private val secondText: String,
  private val scope: CoroutineScope,
  private val flagState: MutableState<Boolean>,
  private val statusState: MutableState<SJ?>,
) : Function0<Unit> {
  override fun invoke() { launchMercurySync(flag, firstText, secondText, scope, flagState, statusState) }
}
