/*
 * Wraps a call to fetchGifs that passes all shared grid state plus a final true flag, and skips
 * the call while loadingMore is set.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** Loads the next page unless a page load is already running. */
internal class InboxGifLoader(
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val cursor: MutableIntState,
    private val query: MutableState<String>,
    private val memes: MutableState<Boolean>,
    private val results: MutableState<List<GiphyResult>>,
    private val hasMore: MutableState<Boolean>,
) {
    suspend fun run() {
        // Only loadingMore is checked here. The separate loading flag is passed through but not
        // tested.
        if (!loadingMore.value) fetchGifs(loadingMore, loading, error, cursor, query, memes, results, hasMore, true)
    }
}
