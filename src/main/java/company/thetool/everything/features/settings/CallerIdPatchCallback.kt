package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

/**
 * Adapts the launch function to a two-argument callback; body is the patch map, and both arguments
 * are forwarded unchanged.
 */
internal class CallerIdPatchCallback(private val scope: CoroutineScope, private val busy: MutableState<String?>, private val data: MutableState<JsonNode?>, private val overrides: MutableState<Map<String, Boolean>>) : (Map<String, Any>, String) -> Unit {
    override fun invoke(body: Map<String, Any>, busyKey: String) {
        callerIdHealthSectionLaunchPatch(scope, busy, data, overrides, body, busyKey)
    }
}
