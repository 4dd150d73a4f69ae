/*
 * Deletes a plan by id over HTTP, then navigates back, or shows an error toast on any exception.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav

internal suspend fun deletePlanAndGoBack(id: String, nav: AppNav) {
    try {
        SettingsHTTP.delete("/api/plans/$id")
        // Runs only if the delete call returns without throwing, so a failed delete keeps the user
        // on this screen.
        nav.back()
    } catch (e: Exception) {
        GrowthToasts.show("Failed to delete plan", true)
    }
}
