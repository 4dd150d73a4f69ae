/*
 * Caches background-loaded threads by conversation id, storing only successful loads.
 */
package company.thetool.everything.features.inbox

import java.util.concurrent.ConcurrentHashMap

/**
 * Cache de threads por id da conversa, pré-carregadas em background.
 */
object InboxThreadCache {
	val threads = ConcurrentHashMap<String, InboxThread>()
	private val inFlight = ConcurrentHashMap.newKeySet<String>()

	suspend fun prefetch(c: InboxConversation) {
		// add returns false while another caller loads this id, skipping duplicates.
		if (threads.containsKey(c.id) || !inFlight.add(c.id)) return
		try {
			// Failure stores nothing, so a later prefetch retries.
			val thread = runCatching { InboxService.thread(c, c.channel == InboxChannel.Email) }.getOrNull() ?: return
			threads.putIfAbsent(c.id, thread)
		} finally {
			inFlight.remove(c.id)
		}
	}
}
