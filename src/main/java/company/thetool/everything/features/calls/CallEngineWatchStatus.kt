/*
 * Waits 35 seconds, then ends the call if it is still connecting or ringing.
 */
package company.thetool.everything.features.calls

import kotlinx.coroutines.delay

suspend fun hangUpIfStillRinging() {
    delay(35_000)
    val status = CallEngine.state.value.status
    // A call in any other status at that moment is left alone.
    if (status == CallEngine.Status.Connecting || status == CallEngine.Status.Ringing) {
        CallEngine.hangUp()
    }
}
