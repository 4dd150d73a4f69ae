package company.thetool.everything.features.deals

import company.thetool.everything.features.records.raw
import kotlinx.serialization.json.JsonObject

// Newest first; rows without a created_at sort as an empty string.
internal fun List<JsonObject>.sortedCreatedDesc(): List<JsonObject> =
    sortedByDescending { it.raw("created_at") ?: "" }
