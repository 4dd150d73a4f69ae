package company.thetool.everything.features.brief

/**
 * An attendee shown on a brief, with an optional display name and image URL.
 */
public data class BriefAttendeeRecord(
    val id: String,
    val name: String?,
    val imageUrl: String?,
)
