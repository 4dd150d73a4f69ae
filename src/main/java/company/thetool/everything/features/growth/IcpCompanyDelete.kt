/*
 * Deletes a company profile by id over HTTP, shows an error toast on failure, then calls onSaved.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun deleteIcpCompany(rid: String, onSaved: () -> Unit) {
    // A failed delete says so; onSaved runs either way.
    runCatching { SettingsHTTP.delete("/api/icp/companies/$rid") }
        .onFailure { if (it !is CancellationException) GrowthToasts.show("Couldn't delete the profile", error = true) }
    onSaved()
}
