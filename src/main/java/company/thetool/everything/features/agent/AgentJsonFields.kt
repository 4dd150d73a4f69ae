/*
 * Null-safe readers for kotlinx JSON trees that return null instead of throwing when an element is
 * absent or the wrong kind.
 */
package company.thetool.everything.features.agent

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

fun JsonElement?.field(key: String): JsonElement? = (this as? JsonObject)?.get(key)

val JsonElement?.string: String?
    get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted "true" gives null, so only bare JSON literals parse.
 */
val JsonElement?.boolValue: Boolean?
    get() = (this as? JsonPrimitive)?.takeUnless { it.isString }?.booleanOrNull
