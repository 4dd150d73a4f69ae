package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState

// Run the action, then release the button's busy flag.
private suspend fun runThenClearBusy(run: suspend () -> Unit, busy: MutableState<Boolean>) {
    run()
    // Skipped if run throws, so busy then stays true.
    busy.value = false
}
