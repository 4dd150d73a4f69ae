/*
 * Fetches the forms defaults through SettingsHTTP.tryGet, returning its nullable result.
 */
package company.thetool.everything.features.settings

suspend fun formsSettingsDefaults(): SJ? = SettingsHTTP.tryGet("/api/forms/defaults")
