/*
 * Renders a switch showing the is_enabled value read from s; each toggle launches model.patch with
 * the new value in scope, and model.saving is passed to the switch.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun EnableSwitchContent(s: SJ, model: WCModel, scope: CoroutineScope) {
    val enabled = s["is_enabled"].isTrue()
    val saving = model.saving
    SettingsSwitch(
        checked = enabled,
        saving = saving,
        label = "Enable chat widget",
        onToggle = { v -> scope.launch { model.patch(mapOf("is_enabled" to v)) } },
    )
}
