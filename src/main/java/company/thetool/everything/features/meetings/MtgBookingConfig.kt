package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * Serializable booking settings for the meetings feature.
 *
 * Every field is optional and defaults to `null`.
 *
 * @param slotDurations  Offered call durations.
 * @param availability   Opening hours per key.
 * @param timezone       Time zone of the booking settings.
 * @param defaultSlug    Default slug for bookings.
 * @param meetingTitleTemplate Optional template for meeting titles.
 */
@Serializable
data class MtgBookingConfig(
    val slotDurations: List<Int>? = null,
    val availability: Map<String, List<Double>>? = null,
    val timezone: String? = null,
    val defaultSlug: String? = null,
    val meetingTitleTemplate: String? = null,
)
