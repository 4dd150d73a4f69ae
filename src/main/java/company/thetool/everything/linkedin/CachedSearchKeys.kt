package company.thetool.everything.linkedin

import android.content.SharedPreferences
import org.json.JSONArray

/**
 * Search query ids, cached in preferences for 30 minutes. Within that time
 * the saved list is returned (or an empty list if none can be read);
 * otherwise the ids are harvested again, saved and returned.
 */
suspend fun cachedSearchKeys(prefs: SharedPreferences): List<String> {
    val at = prefs.getLong("linkedin.searchHarvestAt", 0L)
    // Zero means never harvested; the window is 1,800,000 ms.
    if (at > 0L && System.currentTimeMillis() - at < 30 * 60 * 1000L) {
        prefs.getString("linkedin.searchHarvest", null)?.let { raw ->
            runCatching { JSONArray(raw) }.getOrNull()?.let { arr ->
                return List(arr.length()) { arr.optString(it) }
            }
        }
        // A missing or unparsable saved list yields empty, not a fresh harvest.
        return emptyList()
    }
    val keys = LinkedInSearch.harvestQueryIds(LinkedInPhonePorts.io)
    // Saved in one edit; an empty harvest is cached too.
    prefs.edit().putLong("linkedin.searchHarvestAt", System.currentTimeMillis())
        .putString("linkedin.searchHarvest", JSONArray(keys).toString()).apply()
    return keys
}
