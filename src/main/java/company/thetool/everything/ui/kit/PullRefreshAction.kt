package company.thetool.everything.ui.kit

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs the refresh and always clears the refreshing flag afterwards,
 * whether the refresh succeeded or failed.
 */
suspend fun runPullRefresh(onRefresh: suspend () -> Unit, refreshing: MutableState<Boolean>) {
    // Failures from onRefresh are swallowed here and never reach the caller;
    // cancellation is passed on once the flag is cleared.
    val result = runCatching { onRefresh() }
    refreshing.value = false // settle on success or error
    result.exceptionOrNull()?.let { if (it is CancellationException) throw it }
}
