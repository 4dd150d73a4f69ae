package company.thetool.everything.features.deals

/** A meeting belonging to a deal. */
data class DealMeeting(val id: String, val title: String?, val startAt: String?, val endAt: String?, val status: String?, val notes: String?, val meetingUrl: String?, val attendees: List<Pair<String, String?>> = emptyList())
