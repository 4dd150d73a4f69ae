package company.thetool.everything.features.calls

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

// Forces a reload of the caller ID health data while showing the "refresh" busy state.
internal class CallerIdHealthRefresh(
    val busy: MutableState<String?>,
    val overrides: SnapshotStateMap<String, Boolean>,
    val data: MutableState<JsonObject?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // busy names the running action; it is set before the load starts and cleared once the
        // load returns.
        busy.value = "refresh"
        load(overrides, data, true)
        busy.value = null
    }
}
