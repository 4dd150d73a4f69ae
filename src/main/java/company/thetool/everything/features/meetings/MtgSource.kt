/*
 * Decodes one meeting source, reading accountId from key "account_id"; a missing email becomes
 * empty and a missing provider null.
 */
package company.thetool.everything.features.meetings

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MtgSource(
    @SerialName("account_id") val accountId: String,
    val email: String = "",
    val provider: String? = null,
)
