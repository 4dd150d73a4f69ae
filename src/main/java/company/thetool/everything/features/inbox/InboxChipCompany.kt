/*
 * Serializable company record; only id is required, a missing name decodes as "Unknown" and the
 * other fields as null.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxChipCompany(
    val id: String,
    val name: String = "Unknown",
    val domain: String? = null,
    val logoUrl: String? = null
)
