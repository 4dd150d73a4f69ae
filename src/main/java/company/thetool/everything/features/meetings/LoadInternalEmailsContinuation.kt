package company.thetool.everything.features.meetings

/**
 * No error handling here; service failures propagate to the caller.
 */
private suspend fun loadInternalEmailsContinuation(): MtgInternalEmails? =
    MeetingsService.internalEmails()
