/*
 * Fetches up to 50 support tickets matching the filter, newest activity first.
 */
package company.thetool.everything.features.records

internal suspend fun RecordDetailModel.loadTickets(ticketFilter: String) =
    safe { ticketRows(this, ticketFilter) }
