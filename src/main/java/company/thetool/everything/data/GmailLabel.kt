/*
 * Serializable label record; the name may be absent from input, taking its default.
 */
package company.thetool.everything.data

import kotlinx.serialization.Serializable

@Serializable
data class GmailLabel(
    val id: String,
    val name: String = "",
)
