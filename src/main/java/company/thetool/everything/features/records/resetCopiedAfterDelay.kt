package company.thetool.everything.features.records

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Flip `copied` back off after 1.5 seconds.
private suspend fun resetCopiedAfterDelay(copied: MutableState<Boolean>) {
    // delay is cancellable, so if cancelled here, copied stays true.
    delay(1500)
    copied.value = false
}
