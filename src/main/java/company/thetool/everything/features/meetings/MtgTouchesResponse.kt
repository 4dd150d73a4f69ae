/*
 * Wraps the conversations list; a missing key decodes to null, not empty.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.Serializable

@Serializable
data class MtgTouchesResponse(val conversations: List<MtgTouch>? = null)
