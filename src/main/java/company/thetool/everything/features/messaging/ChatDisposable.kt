/*
 * Disposing this Compose effect result cancels the coroutine job, then unsubscribes the realtime
 * channel.
 */
package company.thetool.everything.features.messaging

import androidx.compose.runtime.DisposableEffectResult
import company.thetool.everything.data.Realtime
import kotlinx.coroutines.Job

class ChatDisposable(private val job: Job, private val ch: Realtime.Channel): DisposableEffectResult {
    override fun dispose() { job.cancel(); ch.unsubscribe() }
}
