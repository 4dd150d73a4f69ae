package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

/** Deletes a recording. */
internal suspend fun deleteRecording(id: String, recordings: MutableState<List<SettingsJson>>, loading: MutableState<Boolean>) {
    // Errors are swallowed, so the haptic and reload run even if the delete failed.
    runCatching { SettingsHTTP.delete("/api/call-recordings/$id") }
    Haptic.medium()
    load(recordings, loading)
}
