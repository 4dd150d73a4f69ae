package company.thetool.everything.data

import kotlinx.serialization.Serializable

/** One recipient of a mail: the address and, when known, the display name. */
@Serializable
data class EmailAddress(
    val email: String = "",
    val name: String? = null,
)
