package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A calendar event. Every field is optional and defaults to null.
 * The source account and owner fields use snake_case names when serialized.
 */
@Serializable
data class MtgEvent(
    val id: String? = null,
    val status: String? = null,
    val summary: String? = null,
    val description: String? = null,
    val location: String? = null,
    val htmlLink: String? = null,
    val start: MtgEventTime? = null,
    val end: MtgEventTime? = null,
    val attendees: List<MtgAttendee>? = null,
    val organizer: MtgPersonRef? = null,
    val hangoutLink: String? = null,
    val conferenceData: MtgConferenceData? = null,
    val extendedProperties: MtgExtendedProps? = null,
    val iCalUID: String? = null,
    val recurringEventId: String? = null,
    val reminders: MtgReminders? = null,
    val transparency: String? = null,
    val visibility: String? = null,

    @SerialName("source_account_id") val sourceAccountId: String? = null,
    @SerialName("source_email") val sourceEmail: String? = null,
    @SerialName("owner_user_id") val ownerUserId: String? = null,
    @SerialName("owner_name") val ownerName: String? = null,
    @SerialName("owner_email") val ownerEmail: String? = null,
) {
    /**
     * Stable per-row key: "ownerUserId:id" when an owner is set, otherwise
     * the id, falling back to summary plus start time when there is no id.
     */
    val key: String
        get() = if (ownerUserId != null) "$ownerUserId:${id ?: ""}"
        else id ?: "${summary ?: ""}${start?.dateTime ?: start?.date ?: ""}"
}
