/*
 * Shows Stripe counts from the status JSON as stat rows. Products and subscriptions always appear,
 * with missing values counted as zero.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

@Composable
internal fun StripeStats(stripe: JsonNode) {
    IntegrationsStat(SettingsIconSet.packageBox, SettingsFormat.count(stripe["products"].getInt() ?: 0, "product"))
    IntegrationsStat(SettingsIconSet.creditCard, SettingsFormat.count(stripe["subscriptions"].getInt() ?: 0, "subscription"))
    // Payments and invoices are hidden unless above zero: payments = 0 shows no row, but products
    // = 0 still shows a zero row.
    if ((stripe["payments"].getInt() ?: 0) > 0) IntegrationsStat(SettingsIconSet.creditCard, SettingsFormat.count(stripe["payments"].getInt() ?: 0, "payment"))
    if ((stripe["invoices"].getInt() ?: 0) > 0) IntegrationsStat(SettingsIconSet.creditCard, SettingsFormat.count(stripe["invoices"].getInt() ?: 0, "invoice"))
}
