/*
 * Loads booking links as meeting types only when no event is given, and stores an empty list if
 * the service call fails.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.MutableState

internal suspend fun loadMeetingTypes(event: MtgEvent?, meetingTypes: MutableState<List<MtgBookingLink>>) {
    if (event != null) return
    val links = runCatching { MeetingsService.bookingLinks(false) }.getOrElse { emptyList() }
    meetingTypes.value = links
}
