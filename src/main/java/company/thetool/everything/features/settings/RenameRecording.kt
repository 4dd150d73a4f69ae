package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

internal suspend fun renameRecording(
    id: String,
    name: String,
    recordings: MutableState<List<SettingsJson>>,
    loading: MutableState<Boolean>
) {
    // A failed rename is ignored; the list is reloaded either way.
    runCatching {
        SettingsHTTP.patch("/api/call-recordings/$id", mapOf("name" to name))
    }
    Haptic.success()
    // Reloading from the server shows whatever name was stored, so a failed rename shows the old
    // name.
    load(recordings, loading)
}
