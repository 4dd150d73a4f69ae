package company.thetool.everything.features.inbox

import android.content.SharedPreferences
import company.thetool.everything.EverythingApp

/**
 * Persisted Unified Inbox view state.
 */
object InboxPrefs {
    /**
     * A getter, so every access goes through EverythingApp.prefs instead of a reference captured
     * when the object first loads. The setters write with apply(), which persists asynchronously.
     */
    private val prefs: SharedPreferences get() = EverythingApp.prefs

    /** Active inbox tab; defaults to Feed. */
    var tab: InboxTab
        get() = InboxTab.of(prefs.getString("unified-inbox-tab", null)) ?: InboxTab.Feed
        set(v) { prefs.edit().putString("unified-inbox-tab", v.raw).apply() }

    /** Whether only linked accounts are shown; defaults to true. */
    var onlyLinked: Boolean
        get() = prefs.getBoolean("inbox-only-linked", true)
        set(v) { prefs.edit().putBoolean("inbox-only-linked", v).apply() }

    /** Inbox view mode; defaults to "embedded". */
    var viewMode: String
        get() = prefs.getString("unified-inbox-view-mode", "embedded") ?: "embedded"
        set(v) { prefs.edit().putString("unified-inbox-view-mode", v).apply() }
}
