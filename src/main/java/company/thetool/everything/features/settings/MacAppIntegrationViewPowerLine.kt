/*
 * Shows a device's power settings, with a note for Windows devices, and reloads the shared device
 * state whenever a setting changes.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.sp

@Composable
fun MacAppIntegrationViewPowerLine(
    item: MSDeviceItem,
    lastCount: MutableState<Int?>,
    items: MutableState<List<MSDeviceItem>>,
    addingAnother: MutableState<Boolean>,
    loaded: MutableState<Boolean>
) {
    if (MSDevices.isWindows(item.device)) {
        MSText("Runs the assistant, dictation and meeting recording. iMessage stays on your Mac.", 12.sp)
    }
    // Remembered without keys, so the callback keeps the state holders from the first composition.
    MSPowerSettings(item.device, item.health, onChanged = remember<suspend () -> Unit> { { macAppIntegrationViewLoad(lastCount, items, addingAnother, loaded) } })

}
