/*
 * Deletes one call on the server by its id. On an Api.Failure it shows the error message, or a
 * fallback text if there is none, then reloads the calls.
 */
package company.thetool.everything.features.calls

import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

internal class CallDeleteAction(
    private val id: String,
    private val calls: androidx.compose.runtime.MutableState<List<JsonObject>>,
    private val loaded: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.deleteJson("/api/twilio/call/$id")
        } catch (e: Api.Failure) {
            Toasts.error(e.message ?: "Couldn't delete that call")
            // The click handler already removed the row, so reloading brings it back after a
            // failed delete.
            loadCalls(calls, loaded)
        }
    }
}
