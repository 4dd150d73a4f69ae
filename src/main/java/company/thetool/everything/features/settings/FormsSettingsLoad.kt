/*
 * Starts the defaults and Slack status requests concurrently, then stores each awaited result in
 * its own state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun loadFormsSettings(
    scope: CoroutineScope,
    defaults: MutableState<SJ>,
    slackConnected: MutableState<Boolean>
) {
    val d = scope.async { formsSettingsDefaults() }
    val s = scope.async { slackStatus() }
    // A null response or a missing defaults key gives an empty map; the next line falls back to
    // false the same way.
    defaults.value = d.await()?.get("defaults")?.takeIf { it.exists } ?: SJ.of(emptyMap<String, Any?>())
    slackConnected.value = s.await()?.get("connected")?.isTrue() ?: false
}
