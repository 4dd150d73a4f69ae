/*
 * Shows the failed and unmatched entries as one lazy-list entry and routes its two actions back
 * into state the caller shares.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

internal class SocialPerformanceNeedsAttentionItem(
    private val failed: List<JsonObject>,
    private val unmatched: List<JsonObject>,
    private val scope: CoroutineScope,
    private val linking: MutableState<JsonObject?>,
    private val loading: MutableState<Boolean>,
    private val period: MutableIntState,
    private val platform: MutableState<String>,
    private val data: MutableState<JsonObject?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Linking stores the chosen entry in linking for the owner to act on. Retry launches
        // loadSocialPerformance in the captured scope with the same loading, period, platform and
        // data holders, so it reads whatever period and platform hold when tapped.
        NeedsAttention(
            failed = failed,
            unmatched = unmatched,
            onLink = { linking.value = it },
            onRetry = { scope.launch { loadSocialPerformance(loading, period, platform, data) } },
        )
    }
}
