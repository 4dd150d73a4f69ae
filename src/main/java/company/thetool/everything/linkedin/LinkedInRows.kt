package company.thetool.everything.linkedin

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Property readers for PostgREST rows (kotlinx JSON) as LinkedInBackfill reads them. */

/** This element as an object, or null. */
internal val JsonElement?.obj: JsonObject? get() = this as? JsonObject

/** This element's text when it is a non-null primitive, or null. */
internal val JsonElement?.str: String?
    get() = (this as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content
