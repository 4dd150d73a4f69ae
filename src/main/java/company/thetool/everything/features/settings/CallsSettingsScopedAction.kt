/*
 * Packages the calls-settings action with its scope and four shared states into a no-argument
 * function value, so a button can trigger it.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class CallsSettingsScopedAction(private val scope: CoroutineScope, private val busy: MutableState<String?>, private val data: MutableState<JsonNode?>, private val overrides: MutableState<Map<String, Boolean>>, private val pending: MutableState<Boolean?>) : () -> Unit {
    override fun invoke() {
        runCallsSettingsScopedAction(scope, busy, data, overrides, pending)
    }
}
