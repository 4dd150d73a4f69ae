package company.thetool.everything.features.insights

import company.thetool.everything.EverythingApp

/** String prefs persisted via the shared preferences; failures fall back silently. */
internal object InboxPrefs {
    /**
     * The fallback covers both a missing key and a read that throws.
     */
    fun get(key: String, fallback: String): String =
        runCatching { EverythingApp.prefs.getString(key, fallback) }.getOrNull() ?: fallback
    /**
     * apply() writes asynchronously and errors are swallowed, so success is never reported.
     */
    fun set(key: String, value: String) {
        runCatching { EverythingApp.prefs.edit().putString(key, value).apply() }
    }
}
