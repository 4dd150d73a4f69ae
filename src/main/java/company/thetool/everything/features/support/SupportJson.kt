package company.thetool.everything.features.support

import company.thetool.everything.features.settings.JsonNode
import java.util.UUID

/** The node's text as an id, or [fallback] (a fresh unique id) when it has none. */
internal fun JsonNode.idOr(fallback: String = UUID.randomUUID().toString()): String = string ?: fallback


/** [this] with [value] added when absent and removed when present. */
internal fun <T> Set<T>.toggled(value: T): Set<T> = if (value in this) this - value else this + value

/** [JsonNode.idOr] in call form. */
internal fun idOr(j: JsonNode): String = j.idOr()
