/*
 * Fetches ticket stages from SupportService; any thrown failure yields null.
 */
package company.thetool.everything.features.support

internal suspend fun loadStages(): List<TicketStage>? =
    runCatching { SupportService.stages() }.getOrNull()
