package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * MTG booking link.
 */
@Serializable
data class MtgBookingLink(
    val id: String,
    val slug: String = "",
    @SerialName("custom_slug") val customSlug: String? = null,
    val name: String = "",
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("meeting_title_template") val meetingTitleTemplate: String? = null,
    @SerialName("meeting_description_template") val meetingDescriptionTemplate: String? = null,
    @SerialName("form_fields") val formFields: List<String>? = null,
    @SerialName("slot_durations") val slotDurations: List<Int>? = null,
    val availability: Map<String, List<Double>>? = null,
    val timezone: String? = null,
    @SerialName("booked_count") val bookedCount: Int? = null,
    @SerialName("auto_record") val autoRecord: Boolean? = null,
) {
    /** The custom slug when set and non-empty, otherwise the slug. */
    val effectiveSlug: String get() = customSlug?.ifEmpty { slug } ?: slug
}
