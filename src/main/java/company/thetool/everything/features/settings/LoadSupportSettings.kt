/*
 * Fetches the support settings through SettingsHTTP.tryGet, possibly as null.
 */
package company.thetool.everything.features.settings

internal suspend fun loadSupportSettings(): SJ? = SettingsHTTP.tryGet("/api/support/settings")
