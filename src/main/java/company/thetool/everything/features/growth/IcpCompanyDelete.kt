package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP

/**
 * Suspends until the DELETE returns or fails, then calls onSaved.
 */
internal suspend fun deleteIcpCompany(rid: String, onSaved: () -> Unit) {
    // A failed delete is ignored; onSaved runs either way.
    runCatching { SettingsHTTP.delete("/api/icp/companies/$rid") }
    onSaved()
}
