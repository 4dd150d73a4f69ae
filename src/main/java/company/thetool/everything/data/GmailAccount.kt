/*
 * Serializable account record whose email may be omitted when decoding, taking its default.
 */
package company.thetool.everything.data

import kotlinx.serialization.Serializable

@Serializable
data class GmailAccount(
    val id: String,
    val email: String = "",
)
