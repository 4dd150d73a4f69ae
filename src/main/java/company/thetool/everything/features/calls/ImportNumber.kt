/*
 * Posts the trimmed number to the import endpoint and sends the outcome into the caller's state.
 * Success notifies the caller and then either shows a verification code or dismisses, while an
 * Api.Failure sets an error message.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState

import company.thetool.everything.api.Api
import company.thetool.everything.data.bool
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic

internal suspend fun importNumber(
    value: MutableState<String>,
    code: MutableState<String?>,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    added: () -> Unit,
    onDismiss: () -> Unit,
) {
    try {
        val res = Api.postJson(
            "/api/twilio/numbers/import",
            mapOf("phoneNumber" to value.value.trim()),
        )
        added()
        Haptic.success()
        val msg = str(res, "validationCode")
        // The code is kept only if the flag is true and validationCode is present; otherwise the
        // sheet dismisses.
        if (bool(res, "verificationPending") == true && msg != null) {
            code.value = msg
        } else onDismiss()
    } catch (e: Api.Failure) {
        Haptic.warning()
        errorMessage.value = e.message ?: "Failed to add number"
    }
    // This line runs after success or an Api.Failure; any other exception skips it.
    busy.value = false
}
