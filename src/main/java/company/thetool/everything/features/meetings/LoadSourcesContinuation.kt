package company.thetool.everything.features.meetings

/**
 * Exceptions from the service propagate unchanged to whoever awaits this.
 */
private suspend fun loadSourcesContinuation(): MtgSourcesResponse? =
    MeetingsService.sources()
