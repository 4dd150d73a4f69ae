package company.thetool.everything.features.brief

/** Today's events, or null if the call fails. */
internal suspend fun fetchTodaysEventsOrNull(): List<BriefCalendarEvent>? =
    runCatching { BriefService.todaysEvents() }.getOrNull()
