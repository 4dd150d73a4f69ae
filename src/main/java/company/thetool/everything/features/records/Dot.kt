/*
 * Holds one JSON event with its id, lane index and time.
 */
package company.thetool.everything.features.records

import java.time.Instant

import kotlinx.serialization.json.JsonObject

private data class Dot(val id: String, val lane: Int, val event: JsonObject, val time: Instant)
