/*
 * Fetches SLA statuses from SupportService; null signals failure, not emptiness.
 */
package company.thetool.everything.features.support

internal suspend fun loadSlaStatuses(): List<TicketSlaStatus>? =
    runCatching { SupportService.slaStatuses() }.getOrNull()
