package company.thetool.everything.features.agent

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.collections.ArrayDeque

/**
 * Drains queued navigations one destination at a time, pausing between each page.
 */
object AgentNavigator {
    private val queue = ArrayDeque<AgentNavigation>()
    private var draining = false

    /** Queue [navs] and play them in order, spaced out. */
    fun go(navs: List<AgentNavigation>, afterMs: Long = 0L) {
        queue.addAll(navs)
        // A running drain already picks up these items, and its afterMs is used instead.
        if (draining) return
        draining = true
        agentScope.launch {
            if (afterMs > 0) delay(afterMs)
            while (queue.isNotEmpty()) {
                val n = queue.removeFirst()
                perform(n)
                // The pause is only between pages, never after the last.
                if (queue.isNotEmpty()) delay(380)
            }
            draining = false
        }
    }

    private fun perform(n: AgentNavigation) {
        // With no navigator available, the item is dropped, not requeued.
        val nav = AgentUI.nav ?: return
        val already = nav.currentHref == n.path
        if (already) return
        nav.closeDrawer()
        nav.open(n.path)
    }
}
