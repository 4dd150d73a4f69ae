package company.thetool.everything.features.inbox

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import coil3.ImageLoader
import kotlin.coroutines.cancellation.CancellationException

/** The image loader that animates GIFs. */
internal val Context.gifLoader: ImageLoader get() = GifLoader.get(this)

/**
 * Loads the first page of GIFs (or memes) for [query], or with [more] the page after the [cursor]
 * results already shown. A failed first page shows its error; a failed later page is dropped.
 */
internal suspend fun fetchGifs(
    loadingMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    cursor: MutableIntState,
    query: MutableState<String>,
    memes: MutableState<Boolean>,
    results: MutableState<List<GiphyResult>>,
    hasMore: MutableState<Boolean>,
    more: Boolean,
) {
    if (more) loadingMore.value = true else { loading.value = true; error.value = null }
    try {
        val page = InboxComposerService.gifs(query.value.trim(), memes.value, if (more) cursor.intValue else 0)
        val shown = if (more) results.value.map { it.id }.toSet() else emptySet()
        results.value = (if (more) results.value else emptyList()) + page.results.filter { it.id !in shown }
        hasMore.value = page.hasMore
        cursor.intValue = (if (more) cursor.intValue else 0) + page.results.size
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        if (!more) { error.value = e.message ?: "Request failed"; results.value = emptyList() }
    } finally {
        loading.value = false
        loadingMore.value = false
    }
}
