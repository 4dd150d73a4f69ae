package company.thetool.everything.features.search

import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Cache
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Recent visits, stored as one JSON list in preferences per signed-in user, newest first.
 */
object RecentHistory {

    @Serializable
    data class Visit(
        val kind: String,
        val id: String,
        val title: String,
        val subtitle: String? = null,
        val imageUrl: String? = null,
        val domain: String? = null,
        val visitedAt: Long = System.currentTimeMillis(),
    )

    // Namespaced by the signed-in user, as the cache is, so one account's visits never show to another.
    private val KEY: String get() = Cache.key("search-recent-history")
    private const val MAX = 8

    fun load(): List<Visit> {
        val raw = EverythingApp.prefs.getString(KEY, null) ?: return emptyList()
        // A stored value that fails to decode reads as an empty list instead of throwing, so the
        // next record overwrites it.
        return runCatching { AppJson.json.decodeFromString(ListSerializer(Visit.serializer()), raw) }
            .getOrNull()
            ?.sortedByDescending { it.visitedAt }
            .orEmpty()
    }

    /** Record a visit (re-visiting an existing entry bumps it to the top). Newest first, capped. */
    fun record(v: Visit) {
        // Entries match on kind plus id, and visitedAt is reset to now. With 8 stored and a new
        // visit, the oldest is dropped.
        val merged = listOf(v.copy(visitedAt = System.currentTimeMillis()))
            .plus(load().filterNot { it.kind == v.kind && it.id == v.id })
            .take(MAX)
        EverythingApp.prefs.edit()
            .putString(KEY, AppJson.json.encodeToString(ListSerializer(Visit.serializer()), merged))
            .apply()
    }

    fun forget(ids: Set<String>) {
        // Matches on id alone, so one id removes entries of every kind.
        val remaining = load().filterNot { it.id in ids }
        EverythingApp.prefs.edit()
            .putString(KEY, AppJson.json.encodeToString(ListSerializer(Visit.serializer()), remaining))
            .apply()
    }
}
