/*
 * Bundles the loading, period, platform and data states, so a caller can start a performance load
 * through one invoke call with a coroutine scope, and the result lands in those shared states.
 */
package company.thetool.everything.features.social

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class SocialPerformanceLoadAction(
    private val loading: MutableState<Boolean>,
    private val period: MutableIntState,
    private val platform: MutableState<String>,
    private val data: MutableState<JsonObject?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        loadSocialPerformance(loading, period, platform, data)
}
