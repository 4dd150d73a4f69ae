package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** Revokes the device and, if that succeeded, reloads the device list. */
internal class IMessageRevokeJob(
    private val d: JsonNode,
    private val items: MutableState<List<MSDeviceItem>>,
) {
    suspend operator fun invoke() {
        // The list is reloaded only when revoke returns true; a failed revoke leaves items
        // unchanged.
        if (MSDevices.revoke(d)) reloadIMessageDevices(items)
    }
}
