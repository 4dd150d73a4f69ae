package company.thetool.everything.features.records

import company.thetool.everything.EverythingApp

/**
 * Remembers which detail tab was open for one entity, so coming back to it lands where you left.
 * The choice is kept in [EverythingApp.prefs] under a per-entity key.
 */
object RecordTabMemory {
    /**
     * Fallback is used only when nothing was stored for this entity.
     */
    fun get(entity: String, fallback: String): String =
        EverythingApp.prefs.getString("detail-tab:$entity", null) ?: fallback

    fun set(entity: String, tab: String) {
        // apply() persists asynchronously.
        EverythingApp.prefs.edit().putString("detail-tab:$entity", tab).apply()
    }
}
