package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CancellationException

/** Activates a recording. */
internal suspend fun activateRecording(id: String, recordings: MutableState<List<SettingsJson>>, loading: MutableState<Boolean>) {
    // The haptic plays only on success, a failure shows an error, and the reload runs either way.
    runCatching { SettingsHTTP.patch("/api/call-recordings/$id", mapOf("active" to true)) }
        .onSuccess { Haptic.success() }.onFailure { if (it !is CancellationException) SettingsToaster.error(it, "Could not make the recording active") }
    load(recordings, loading)
}
