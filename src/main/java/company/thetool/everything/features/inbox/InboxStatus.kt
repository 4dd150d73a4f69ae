/*
 * Holds an inbox status record that kotlinx serialization can encode and decode.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; a missing name or color becomes an empty string.
 */
@Serializable
data class InboxStatus(val id: String, val name: String = "", val color: String = "")
