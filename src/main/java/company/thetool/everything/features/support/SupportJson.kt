package company.thetool.everything.features.support

import company.thetool.everything.features.settings.JsonNode
import java.util.UUID

/** The node's text as an id, or [fallback] (a fresh unique id) when it has none. */
internal fun JsonNode.idOr(fallback: String = UUID.randomUUID().toString()): String = string ?: fallback

/** An embedded row: PostgREST gives a to-one embed as an object, some joins as a one-element array. */
internal fun JsonNode.one(): JsonNode = if (isArray) this[0] else this
