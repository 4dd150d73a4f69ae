package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CancellationException

internal suspend fun renameRecording(
    id: String,
    name: String,
    recordings: MutableState<List<SettingsJson>>,
    loading: MutableState<Boolean>
) {
    // Only a successful rename gives the success haptic, a failure shows an error; the list is reloaded either way.
    runCatching {
        SettingsHTTP.patch("/api/call-recordings/$id", mapOf("name" to name))
    }.onSuccess { Haptic.success() }.onFailure { if (it !is CancellationException) SettingsToaster.error(it, "Could not rename the recording") }
    // Reloading from the server shows whatever name was stored, so a failed rename shows the old
    // name.
    load(recordings, loading)
}
