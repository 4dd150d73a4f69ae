/*
 * Renders the last cell of the GIF staggered grid: a small end-of-results label, or an invisible
 * trigger that requests the next page. All state is shared Compose state passed in and handed
 * unchanged to InboxGifLoader, which calls fetchGifs.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Footer: "That's it!" when there are no more results, otherwise a loader
 * that fires the next page load whenever the cursor changes (hasMore is true here).
 */
internal class InboxGifFooter(
    private val hasMore: MutableState<Boolean>,
    private val cursor: MutableIntState,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val query: MutableState<String>,
    private val memes: MutableState<Boolean>,
    private val results: MutableState<List<GiphyResult>>,
) {
    @Composable
    fun invoke(scope: LazyStaggeredGridItemScope) {
        Box(Modifier.fillMaxWidth().height(30.dp), contentAlignment = Alignment.Center) {
            // When hasMore turns false, the effect branch leaves composition, so any running load
            // coroutine is cancelled.
            if (!hasMore.value) {
                Text("That's it!", style = Type.sans(size = 10.sp, color = Palette.secondary))
            } else {
                // Keyed on cursor, so the load runs once per cursor value. Recomposing with the
                // same cursor starts nothing new, and a changed cursor cancels the running load
                // and starts another.
                LaunchedEffect(cursor.intValue) {
                    // A fresh loader is built on each launch. It holds no state of its own and
                    // only forwards the shared state objects.
                    InboxGifLoader(loadingMore, loading, error, cursor, query, memes, results, hasMore).run()
                }
            }
        }
    }
}
