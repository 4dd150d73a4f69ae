/*
 * Returns the team member list from MeetingsService.teamMembers() without changes.
 */
package company.thetool.everything.features.meetings

internal suspend fun loadTeamMembersContinuation(): List<MtgTeamMember> =
    MeetingsService.teamMembers()
