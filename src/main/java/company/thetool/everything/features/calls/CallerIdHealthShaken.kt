/*
 * Runs one registration post against the API while the busy state reads "shaken". It reloads the
 * health data only when the post succeeds. On failure it shows an error toast instead.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Submits the SHAKEN/STIR registration and reloads the data on success.
internal class CallerIdHealthShaken(
    val busy: MutableState<String?>,
    val overrides: SnapshotStateMap<String, Boolean>,
    val data: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        busy.value = "shaken"
        try {
            Api.postJson("/api/twilio/shaken")
            Toasts.show("SHAKEN/STIR submitted to Twilio")
            // This reload is skipped when postJson throws Api.Failure.
            load(overrides, data)
        } catch (failure: Api.Failure) {
            // When the failure carries no message, a generic text is shown.
            Toasts.error(failure.message ?: "Registration failed")
        }
        // This line is reached after a success or a caught Api.Failure, so the busy marker clears
        // in both cases.
        busy.value = null
    }
}
