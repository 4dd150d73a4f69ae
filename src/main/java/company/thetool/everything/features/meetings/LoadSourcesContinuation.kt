/*
 * Returns MeetingsService.sources() unchanged; the response type is nullable.
 */
package company.thetool.everything.features.meetings

internal suspend fun loadSourcesContinuation(): MtgSourcesResponse? =
    MeetingsService.sources()
