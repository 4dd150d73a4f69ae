/*
 * Holds one sequence's fields as an immutable value, built from a J record whose snake_case keys
 * map onto the camelCase properties.
 */
package company.thetool.everything.features.sequences

import company.thetool.everything.features.automation.J
import kotlinx.serialization.json.JsonObject

/** A sequence workflow. `kind` may be null. */
data class SeqSequence(
    val id: String,
    val name: String,
    val description: String?,
    val status: String,
    val kind: String?,
    val ownerId: String?,
    val workspaceId: String?,
    val settings: JsonObject,
    val iconUrl: String?,
    val iconKey: String?,
    val iconColor: String?,
) {
    companion object {
        /**
         * Fills defaults only where a lookup yields null: id becomes an empty string, name becomes
         * "Untitled" and status becomes "draft"; the description, kind, owner, workspace and icon
         * fields stay null, and settings has no fallback.
         */
        fun of(j: J) = SeqSequence(
            j["id"].text ?: "",
            j["name"].string ?: "Untitled",
            j["description"].string,
            j["status"].text ?: "draft",
            j["kind"].text,
            j["owner_id"].text,
            j["workspace_id"].text,
            j["settings"].jsonObject,
            j["icon_url"].text,
            j["icon_key"].text,
            j["icon_color"].text,
        )
    }
}
