/*
 * Serializable point text with a nullable `at` number; absent fields decode to their defaults.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgTopicPoint(
    val at: Double? = null,
    val text: String = "",
)
