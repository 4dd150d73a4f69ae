/*
 * Sends one number's forwarding settings as a PATCH and reports the result. Success plays a
 * haptic, calls saved and then closes, while an Api.Failure shows an error toast and leaves the
 * sheet open.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts

import kotlinx.serialization.json.JsonObject

internal suspend fun saveForwarding(
    number: JsonObject,
    saved: () -> Unit,
    onDismiss: () -> Unit,
    forwardTo: MutableState<String>,
    forwardMode: MutableState<String>,
    timeout: MutableIntState,
    saving: MutableState<Boolean>,
) {
    try {
        Api.patchJson(
            "/api/twilio/numbers/${str(number, "id")}",
            mapOf(
                "forwardTo" to forwardTo.value.ifEmpty { null },
                "forwardMode" to forwardMode.value,
                "forwardTimeout" to timeout.intValue,
            ),
        )
        Haptic.success()
        saved()
        onDismiss()
    } catch (e: Api.Failure) {
        Haptic.warning()
        Toasts.error(e.message ?: "Couldn't save forwarding")
    }
    // This line runs after success or an Api.Failure; any other exception skips it and leaves
    // saving true.
    saving.value = false
}
