/*
 * Serializable pair of optional status and domain strings, each null when absent from decoded
 * input.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgDomainStatus(
    val status: String? = null,
    val domain: String? = null,
)
