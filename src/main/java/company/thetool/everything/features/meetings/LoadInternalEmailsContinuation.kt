/*
 * Fetches internal emails from MeetingsService; the result may be null.
 */
package company.thetool.everything.features.meetings

internal suspend fun loadInternalEmailsContinuation(): MtgInternalEmails? =
    MeetingsService.internalEmails()
