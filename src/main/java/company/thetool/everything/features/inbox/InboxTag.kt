/*
 * Serializable inbox tag keyed by id; name and color may be omitted when decoded.
 */
package company.thetool.everything.features.inbox

import kotlinx.serialization.Serializable

@Serializable
data class InboxTag(val id: String, val name: String = "", val color: String = "")
