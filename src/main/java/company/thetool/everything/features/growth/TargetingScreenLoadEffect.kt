/*
 * Wraps the screen's failure, company, persona and match-count states in a suspend function object
 * taking a CoroutineScope, so it can be passed wherever such a lambda is expected; each invocation
 * calls loadTargetingScreen with those four states.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.MutableState

import company.thetool.everything.features.settings.SJ

import kotlinx.coroutines.CoroutineScope

internal class TargetingScreenLoadEffect(
  private val failureState: MutableState<String?>,
  private val companiesState: MutableState<List<SJ>?>,
  private val personasState: MutableState<List<SJ>?>,
  private val matchCountsState: MutableState<Map<String, SJ>>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    loadTargetingScreen(
      failureState = failureState,
      companiesState = companiesState,
      personasState = personasState,
      matchCountsState = matchCountsState,
    )
  }
}
