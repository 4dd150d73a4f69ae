/*
 * Wraps decoded labels; a missing labels field decodes to an empty list.
 */
package company.thetool.everything.data

import kotlinx.serialization.Serializable

@Serializable
data class GmailLabelsResponse(
    val labels: List<GmailLabel> = emptyList(),
)
