/*
 * Serializable topic text with a nullable list of points; absent fields decode to their defaults.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgTopic(
    val topic: String = "",
    val points: List<MtgTopicPoint>? = null,
)
