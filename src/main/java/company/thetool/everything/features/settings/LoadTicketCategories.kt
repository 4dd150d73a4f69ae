/*
 * Fetches the ticket categories through SettingsHTTP.tryGet, possibly as null.
 */
package company.thetool.everything.features.settings

internal suspend fun loadTicketCategories(): SJ? = SettingsHTTP.tryGet("/api/ticket-categories")
