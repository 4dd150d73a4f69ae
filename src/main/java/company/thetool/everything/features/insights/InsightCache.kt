package company.thetool.everything.features.insights

/**
 * A small in-memory cache + last-value store of responses by path. Entries go stale after
 * [load]'s `maxAgeMs` (default 60s).
 */
object InsightCache {
    // path -> (last loaded at, last response)
    private val store = HashMap<String, Pair<Long, InsightService.Response>>()

    /** The last response we have for [path], or null if never loaded. */
    fun cached(path: String): InsightService.Response? = store[path]?.second

    /** Loads [path], returning the cached value if it is still fresh (within [maxAgeMs]), otherwise
     *  fetching and caching a new one. Errors propagate. */
    suspend fun load(path: String, maxAgeMs: Long = 60_000): InsightService.Response {
        val hit = store[path]
        // Stamped at 1_000 with maxAgeMs 60_000, the entry is served until 61_000.
        if (hit != null && System.currentTimeMillis() - hit.first < maxAgeMs) return hit.second
        val fresh = InsightService.get(path)
        // Stamped after the fetch returns; a failed fetch leaves the old entry untouched.
        store[path] = System.currentTimeMillis() to fresh
        return fresh
    }

    /** Drops every cached entry whose path starts with [prefix]. */
    fun invalidate(prefix: String) {
        // filter copies the keys first, so removing doesn't disturb iteration over the map.
        store.keys.filter { it.startsWith(prefix) }.forEach { store.remove(it) }
    }

    fun clear() = store.clear()
}
