/*
 * Sends a delete request for one feature, shows a toast for the outcome, and calls onSaved only
 * when the request did not throw.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP

internal suspend fun deleteFeature(fid: String, onSaved: () -> Unit) {
    try {
        SettingsHTTP.delete("/api/features/$fid")
        GrowthToasts.show("Feature deleted")
        onSaved()
        return
    } catch (e: Exception) {
        GrowthToasts.show("Failed to delete feature", error = true)
        return
    }
}
