package company.thetool.everything.linkedin

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** @return the content, or null when JSON null or empty. */
private fun JsonPrimitive.contentOrNullSafe(): String? =
    if (this is JsonNull) null else content.takeIf { it.isNotEmpty() }
