/*
 * Deletes a number by its id through the API, with haptic and toast feedback on failure, then
 * calls load.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import company.thetool.everything.api.Api
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

suspend fun releaseNumber(
    n: JsonObject,
    scope: CoroutineScope,
    numbers: MutableState<List<JsonObject>>,
    smsDefault: MutableState<String?>,
) {
    try {
        Api.deleteJson("/api/twilio/numbers/${n.str("id")}")
        Haptic.success()
    } catch (failure: Api.Failure) {
        Haptic.warning()
        Toasts.error(failure.message ?: "Couldn't release the number")
    }
    // Runs after a success or an Api.Failure, so the list reloads either way; other exceptions
    // skip it.
    load(scope, numbers, smsDefault)
}
