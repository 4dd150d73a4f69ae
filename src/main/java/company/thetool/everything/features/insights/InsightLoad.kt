package company.thetool.everything.features.insights

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException

/**
 * Shared data-load lifecycle for the analytics screens: hold the last
 * response, surface errors as "Something went wrong (N)." and keep the
 * previous data visible on a failed refresh.
 */
class InsightLoad {
    var response by mutableStateOf<InsightService.Response?>(null)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    var loading by mutableStateOf(false)
        private set

    /** Json of the last response received. */
    val json: J? get() = response?.json
    val ok: Boolean get() = response?.ok ?: false

    private var path: String? = null

    /**
     * Load [path] through InsightCache. On a path change, paint a cached
     * response right away; on failure keep the previous data and set [failure].
     */
    suspend fun load(path: String?, maxAgeMs: Long = 60_000L, force: Boolean = false) {
        if (path == null) {
            response = null
            this.path = null
            return
        }
        if (path != this.path) {
            // Path changed: show a cached response immediately if there is one.
            this.path = path
            // Without a cached entry, the previous path's response stays visible until this load
            // returns.
            InsightCache.cached(path)?.let { response = it }
        }
        loading = true
        try {
            // Dropping the entry first stops a fresh cache hit from satisfying a forced load.
            if (force) InsightCache.invalidate(path)
            val r = InsightCache.load(path, maxAgeMs)
            // Another load may have switched the path while this one was suspended; its result and
            // errors are dropped so they never overwrite the newer path's state.
            if (path != this.path) return  // stale load
            response = r
            failure = if (r.ok) null
            else r.json["error"].text ?: "Something went wrong (${r.status})."
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of showing as a failure.
            throw e
        } catch (e: Exception) {
            if (path == this.path) failure = e.message ?: "Something went wrong."
        } finally {
            loading = false
        }
    }
}
