package company.thetool.everything.features.settings

import company.thetool.everything.EverythingApp
import java.time.LocalDate

/**
 * Per-user "seen" markers for release entries, kept in the app preferences; [unread] is built on them.
 */
internal object TutSeen {

    /**
     * The user id is part of the key, so each user's markers are separate.
     */
    private fun key(u: String, slug: String): String = "everything:release-seen:$u:$slug"

    fun isSeen(u: String, slug: String): Boolean {
        // Only the value "1" counts as seen; a read failure counts as unseen.
        return runCatching { EverythingApp.prefs.getString(key(u, slug), null) == "1" }.getOrDefault(false)
    }

    fun mark(u: String, slug: String) {
        // Write failures are ignored, so the entry may show as unread again.
        runCatching { EverythingApp.prefs.edit().putString(key(u, slug), "1").apply() }
    }

    /** Slugs of release entries dated from [joined] (or today) up to today that [u] has not seen yet. */
    fun unread(u: String, joined: LocalDate?): Set<String> {
        // With no user id there is nothing to track.
        if (u.isEmpty()) return emptySet()
        val today = LocalDate.now()
        // Without a join date only entries dated today qualify.
        val floor = joined ?: today
        return TutLibrary.releases
            .filter { e ->
                val d = e.releaseDate ?: return@filter false
                // Both ends are inclusive; entries without a date are skipped.
                !isSeen(u, e.slug) && !d.isBefore(floor) && !d.isAfter(today)
            }
            .map { it.slug }
            .toSet()
    }
}
