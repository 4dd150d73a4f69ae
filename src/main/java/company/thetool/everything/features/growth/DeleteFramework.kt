/*
 * Deletes one framework by id, then navigates back to the previous screen.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav

internal suspend fun deleteFramework(
    id: String,
    nav: AppNav,
) {
    try {
        SettingsHTTP.delete("/api/frameworks/$id")
        nav.back()
    } catch (e: Exception) {
        // Any exception from the request or from navigating back lands here, so the user stays on
        // this screen.
        GrowthToasts.show("Failed to delete framework", true)
    }
}
