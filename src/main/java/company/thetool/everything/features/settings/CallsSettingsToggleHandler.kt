/*
 * Turns a calls-setting toggle into a one-argument callback; the captured context stays fixed and
 * only the new switch position changes per call.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal class CallsSettingsToggleHandler(private val value: Boolean, private val state: MutableState<Boolean>, private val key: String, private val title: String, private val onResult: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        handleCallsSettingToggle(value, state, key, title, onResult, on)
    }
}
