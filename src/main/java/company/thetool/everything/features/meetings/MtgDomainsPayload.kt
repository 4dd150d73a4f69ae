package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

/**
 * JSON payload describing the meeting domains.
 *
 * @param mode        Domain mode.
 * @param universal   Universal-link domain status.
 * @param booking     Booking domain status.
 * @param video       Video meeting domain status.
 */
@Serializable
data class MtgDomainsPayload(
    val mode: String? = null,
    val universal: MtgDomainStatus? = null,
    val booking: MtgDomainStatus? = null,
    val video: MtgDomainStatus? = null,
)
