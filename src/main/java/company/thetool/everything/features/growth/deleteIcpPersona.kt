package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP

internal suspend fun deleteIcpPersona(rid: String, onSaved: () -> Unit) {
    // Any failure from the delete is discarded, so onSaved runs whether or not it succeeds.
    runCatching { SettingsHTTP.delete("/api/icp/personas/$rid") }
    onSaved()
}
