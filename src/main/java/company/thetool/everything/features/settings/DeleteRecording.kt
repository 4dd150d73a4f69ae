package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CancellationException

/** Deletes a recording. */
internal suspend fun deleteRecording(id: String, recordings: MutableState<List<SettingsJson>>, loading: MutableState<Boolean>) {
    // The haptic plays only on success, a failure shows an error, and the reload runs either way.
    runCatching { SettingsHTTP.delete("/api/call-recordings/$id") }
        .onSuccess { Haptic.medium() }.onFailure { if (it !is CancellationException) SettingsToaster.error(it, "Could not delete the recording") }
    load(recordings, loading)
}
