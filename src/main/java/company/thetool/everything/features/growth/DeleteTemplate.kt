/*
 * Deletes a plan template over the settings HTTP client, then navigates back.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav

suspend fun deleteTemplate(nav: AppNav, id: String): Unit {
    // Request failures are swallowed, so back navigation still runs when the delete fails.
    runCatching {
        SettingsHTTP.delete("/api/plan-templates/" + id)
    }
    nav.back()
}
