/*
 * Serializable decision record where every field has a default, so decoded input may omit any of
 * them.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgDecision(
    val decision: String = "",
    val rationale: String? = null,
    val uncertain: Boolean? = null,
    val at: Double? = null,
)
