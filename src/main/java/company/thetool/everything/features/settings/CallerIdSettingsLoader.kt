/*
 * Both requests start before either is awaited. The numbers are applied first, then the settings
 * fields, and the loading flag is cleared last.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/** Loads the phone settings and the Twilio numbers in parallel and fills the caller-ID state. */
internal class CallerIdSettingsLoader(
    private val numbers: MutableState<List<SJ>>,
    private val mode: MutableState<String>,
    private val autoPurchase: MutableState<Boolean>,
    private val rotateEveryN: MutableState<Int>,
    private val defaultId: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) {
    suspend fun run(scope: CoroutineScope) {
        val settingsDeferred = scope.async { SettingsHTTP.tryGet("/api/profile/phone-settings") }
        val numsDeferred = scope.async { SettingsHTTP.tryGet("/api/twilio/numbers") }

        // A null response or a missing array gives an empty list, not an error.
        val n = numsDeferred.await()?.array.orEmpty()
        numbers.value = n

        val s = settingsDeferred.await()
        // When settings fail to load, mode, autoPurchase, rotateEveryN and defaultId keep their
        // earlier values.
        if (s != null) {
            // Missing fields fall back to "local_presence" and, for the rotation, 10.
            mode.value = s.get("callerIdMode").text ?: "local_presence"
            autoPurchase.value = s.get("localPresenceAutoPurchase").isTrue()
            rotateEveryN.value = s.get("rotateEveryN").int ?: 10
            defaultId.value = s.get("defaultCallNumberId").text
        }
        // This line runs after both awaits, so loading also ends when both responses are null.
        loading.value = false
    }
}
