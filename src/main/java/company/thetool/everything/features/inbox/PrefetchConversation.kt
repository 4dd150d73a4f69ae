/*
 * Wraps one conversation as a suspend block that hands it to InboxThreadCache.prefetch and ignores
 * the scope it receives.
 */
package company.thetool.everything.features.inbox

import kotlinx.coroutines.CoroutineScope

internal class PrefetchConversation(val conversation: InboxConversation) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    InboxThreadCache.prefetch(conversation)
  }
}
