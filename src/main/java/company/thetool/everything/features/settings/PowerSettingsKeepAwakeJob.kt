package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlin.Pair

/** Writes the keep-awake setting; on success runs onChanged, otherwise clears the pending toggle. */
internal class PowerSettingsKeepAwakeJob(
    private val device: JsonNode,
    private val next: Boolean,
    private val onChanged: suspend () -> Unit,
    private val pending: MutableState<Pair<Boolean, Boolean>?>,
) {
    suspend operator fun invoke() {
        if (MSDevices.setKeepAwake(device, next)) {
            onChanged()
        } else {
            // pending is cleared only on failure; on success it is left as it is and onChanged
            // runs.
            pending.value = null
        }
    }
}
