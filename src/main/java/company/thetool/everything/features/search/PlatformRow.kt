/*
 * Holds one person or company found by a platform search, with its source JSON and optional match
 * details.
 */
package company.thetool.everything.features.search

import kotlinx.serialization.json.JsonObject

/**
 * Only id, isCompany and name are required; raw defaults to an empty JSON object and addable to
 * true.
 */
data class PlatformRow(
    val id: String,
    val isCompany: Boolean,
    val name: String,
    val subtitle: String? = null,
    val imageUrl: String? = null,
    val profileUrl: String? = null,
    val addable: Boolean = true,
    val raw: JsonObject = JsonObject(emptyMap()),
    val matchId: String? = null,
    val matchName: String? = null,
)
