package company.thetool.everything.features.agent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.Dictation

/**
 * Leaving the screen without closing the chat hands a still-running store
 * to the global [AgentDock]. The store is then stopped and dictation is
 * released in every case.
 */
internal class AgentChatDisposable(
    private val store: AgentChatStore,
    private val dictation: Dictation,
    private val closing: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // The store is handed off only if the screen goes away without closing while a run is
        // live.
        if (!closing.value && store.hasLiveRun) {
            AgentDock.adopt(store)
        }
        // Stopping and releasing happen on every dispose, after any hand-off.
        store.stop()
        dictation.release()
    }
}
