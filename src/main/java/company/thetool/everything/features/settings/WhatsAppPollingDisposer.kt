package company.thetool.everything.features.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

/**
 * Cancels the connect-poll loop when the section leaves composition.
 */
internal class WhatsAppPollingDisposer(
    private val pollingDelegate: MutableState<Job?>,
) : DisposableEffectResult {
    /**
     * Only cancels; the Job stays referenced, and cancelling a finished job does nothing.
     */
    override fun dispose() {
        pollingDelegate.value?.cancel()
    }
}
