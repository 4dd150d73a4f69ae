/*
 * Serializable person record needing only id; name defaults to "Unknown" and image to null.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxChipPerson(
    val id: String,
    val name: String = "Unknown",
    val imageUrl: String? = null
)
