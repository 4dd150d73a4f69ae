package company.thetool.everything.features.agent

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The floating bubble's memory. Navigating away from Agent doesn't kill a run - the dock keeps
 * the chat's store alive and streaming, then retires it when the run ends or the user tidies it
 * away.
 */
object AgentDock {

    var store by mutableStateOf<AgentChatStore?>(null)
        private set

    /** The open chat, or null when there's no dock for it. */
    val chatId: String? get() = store?.activeChatId

    /** The dock outlives the run by a beat so the user can read the tail. */
    var done by mutableStateOf(false)
        private set

    val visible: Boolean get() = store != null

    data class Resume(val chat: String, val state: AgentToolDecoder.State)

    /**
     * Hand the docked run back: retires the dock and returns its chat with the decoder state,
     * or null when nothing is docked.
     */
    fun takeOver(): Resume? {
        val chatId = chatId ?: return null
        /**
         * Read the chat first, because release() clears store and chatId then becomes null.
         */
        val state = release() ?: return null
        return Resume(chatId, state)
    }

    /** Swallow a live store, so the run keeps a home as the user moves on. Idempotent per chat. */
    fun adopt(from: AgentChatStore) {
        val chat = from.activeChatId ?: return
        // Lift the state before anything else - once stop() has run, the question it opened the
        // dock for is gone.
        val lifted = from.decoder.snapshot
        // Switched off before the early return, so the source store's decoder stops even when this
        // chat is already docked.
        from.decoder.enabled = false
        if (store?.activeChatId == chat) return // already docked
        release()

        val docked = AgentChatStore(pageContext = null).apply {
            // This store has no navigation handling of its own, so it goes through the navigator.
            decoder.onNavigate = { AgentNavigator.go(it) }
            watch(chat, lifted, from.runs, from.events)
        }

        store = docked
        done = false
        watch()
    }

    /** Retire the dock, releasing the chat's live channel. No-op if there isn't one. */
    fun release(): AgentToolDecoder.State? {
        watcher?.cancel()
        watcher = null
        val dying = store ?: return null
        dying.decoder.enabled = false
        // Disable first, then snapshot before stop() tears the run down.
        val lifted = dying.decoder.snapshot
        dying.stop()
        store = null
        done = false
        return lifted
    }

    private var watcher: Job? = null

    private fun watch() {
        watcher?.cancel()
        watcher = agentScope.launch {
            while (isActive) {
                // Give the run a moment to register before declaring it over.
                delay(500)
                val dying = store ?: return@launch
                // An empty run list means the run hasn't registered yet, so the dock stays open.
                // Once no run has a live status it is marked done and released 5 s later.
                if (dying.runs.isNotEmpty() && dying.runs.none { it.hasLiveStatus }) {
                    done = true
                    delay(5_000)
                    // Skip if the dock was replaced or released during the 5 s wait.
                    if (store === dying) release()
                    return@launch
                }
            }
        }
    }
}
