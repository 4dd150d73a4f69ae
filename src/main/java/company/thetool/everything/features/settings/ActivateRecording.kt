package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Haptic

/** Activates a recording. */
internal suspend fun activateRecording(id: String, recordings: MutableState<List<SettingsJson>>, loading: MutableState<Boolean>) {
    // Errors are swallowed, so the haptic and reload run even if the request failed.
    runCatching { SettingsHTTP.patch("/api/call-recordings/$id", mapOf("active" to true)) }
    Haptic.success()
    load(recordings, loading)
}
