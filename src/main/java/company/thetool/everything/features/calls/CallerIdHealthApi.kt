package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Caller-ID health top-level functions: reading the stored health and message,
// loading health from the server, and patching it.
// setHealthState and setMessage are declared with the rest of the caller-ID health screen.
private fun readHealth(state: MutableState<JsonObject?>): JsonObject? = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readDetails(state: MutableState<JsonObject?>): JsonObject? = state.value

// Marks the carrier as pending and sends its change through patch.
private suspend fun callerIdHealthAction(
    health: JsonObject,
    carrier: String,
    message: String?,
    messageState: MutableState<String?>,
    map: SnapshotStateMap<String, Boolean>,
    healthState: MutableState<JsonObject?>,
    detailsState: MutableState<JsonObject?>,
) {
    // The pending flag stays set until a later successful load empties the map.
    map += carrier to true
    patch(messageState, map, healthState, mapOf("carrier" to carrier, "status" to message.orEmpty()), carrier)
}

private fun callerIdHealthLaunch(
    scope: CoroutineScope,
    health: JsonObject,
    messageState: MutableState<String?>,
    map: SnapshotStateMap<String, Boolean>,
    healthState: MutableState<JsonObject?>,
    detailsState: MutableState<JsonObject?>,
    carrier: String,
    message: String?,
) {
    scope.launch { callerIdHealthAction(health, carrier, message, messageState, map, healthState, detailsState) }
}

// Any failure while loading leaves the current health untouched.
internal suspend fun load(map: SnapshotStateMap<String, Boolean>, state: MutableState<JsonObject?>, refresh: Boolean = false) {
    val result = runCatching {
        // A response that is not a JSON object becomes null, so it is handled like a failed
        // request.
        Api.getJson("/api/calling/caller-id-health".plus(if (refresh) "?refresh=1" else ""), true) as? JsonObject
    }.getOrNull()
    if (result != null) {
        setHealthState(state, result)
        // The map is emptied only after new health is stored, which clears every carrier's pending
        // flag together.
        map.clear()
    }
}

internal suspend fun patch(
    messageState: MutableState<String?>,
    map: SnapshotStateMap<String, Boolean>,
    healthState: MutableState<JsonObject?>,
    body: Map<String, Any?>,
    label: String,
): Boolean {
    // The label is shown as the message while the request runs, and finally clears it on every
    // exit path.
    setMessage(messageState, label)
    try {
        Api.patchJson("/api/calling/caller-id-health", body)
        // Load swallows its own failures, so a failed reload still returns true here.
        load(map, healthState, refresh = false)
        Haptic.success()
        return true
    } catch (e: Api.Failure) {
        Toasts.error(e.message ?: "Failed")
        return false
    } finally {
        setMessage(messageState, null)
    }
}
