package company.thetool.everything.features.meetings

/**
 * Failures from the service are not caught and reach the caller.
 */
private suspend fun loadTeamMembersContinuation(): List<MtgTeamMember> =
    MeetingsService.teamMembers()
