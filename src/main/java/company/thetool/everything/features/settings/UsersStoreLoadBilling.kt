/*
 * Fetches billing status and stores tryGet's result, possibly null, in billing.
 */
package company.thetool.everything.features.settings

internal suspend fun UsersStore.loadBillingStep() {
    billing = SettingsHTTP.tryGet("/api/billing/status")
}
