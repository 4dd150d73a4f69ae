package company.thetool.everything.features.agent

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged

/** The transcript's item renderer: renders each run's card with the store's events for that
 *  run, and reports the card's measured size through [lastHeight]. */
internal class TranscriptItemContent(
    private val items: List<AgentRun>,
    private val store: AgentChatStore,
    private val lastHeight: MutableIntState,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val run = items[index]
        // Keyed on run and store so the size callback survives recompositions and is rebuilt only
        // when either changes.
        val onSize = remember(run, store) {
            transcriptSizeChanged(run, store, lastHeight)
        }
        Box(Modifier.onSizeChanged(onSize)) {
            // Each card gets only its own run's events, filtered again on every recomposition.
            AgentRunView(
                run = run,
                events = store.events.filter { it.runId == run.id },
                now = store.now,
                animate = run.id in store.freshRunIds,
                store = store,
            )
        }
    }
}
