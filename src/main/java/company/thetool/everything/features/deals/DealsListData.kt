/*
 * Builds the deals board model from one JSON object and reads each section leniently, so a missing
 * or malformed part becomes an empty list or map instead of failing. Deals and pipelines go
 * through their own parsers, which keep only the non-null results. Each link map is keyed by deal
 * id.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.features.records.row
import company.thetool.everything.features.records.rows
import company.thetool.everything.features.records.text
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

// Deals board payload: deals, pipelines, the default pipeline's id, and
// per-deal link maps.
data class DealsListData(
    val deals: List<DealRecord>,
    val pipelines: List<DealPipeline>,
    val defaultPipelineId: String?,
    // dealId -> linked contacts / companies.
    val dealContacts: Map<String, List<DealEntityChip>>,
    val dealCompanies: Map<String, List<DealEntityChip>>,
    // dealId -> (document id, title) pairs.
    val dealDocuments: Map<String, List<Pair<String, String>>>,
    // dealId -> referring contact as a chip.
    val referredByContacts: Map<String, DealEntityChip>,
) {
    companion object {
        /**
         * Reads an object keyed by deal id whose values are arrays of chip objects. An absent key
         * yields an empty map, and a non-array value gives that deal an empty list. Elements that
         * are not objects, or that the chip parser rejects, are skipped.
         */
        private fun JsonObject.ofChips(name: String): Map<String, List<DealEntityChip>> {
            val arr = row(name) ?: return emptyMap()
            return arr.mapValues { entry ->
                val list = entry.value as? JsonArray ?: return@mapValues emptyList<DealEntityChip>()
                list.mapNotNull { (it as? JsonObject)?.let(DealEntityChip::of) }
            }
        }

        fun of(o: JsonObject): DealsListData = DealsListData(
            deals = o.rows("deals").mapNotNull(DealRecord::of),
            pipelines = o.rows("pipelines").mapNotNull(DealPipeline::of),
            defaultPipelineId = o.text("defaultPipelineId"),
            dealContacts = o.ofChips("dealContacts"),
            dealCompanies = o.ofChips("dealCompanies"),
            dealDocuments = o.row("dealDocuments")?.mapValues { entry ->
                val list = entry.value as? JsonArray ?: return@mapValues emptyList<Pair<String, String>>()
                // Documents without an id are dropped, and a missing title becomes an empty
                // string, so {"id":"d1"} yields ("d1", "").
                list.mapNotNull { (it as? JsonObject)?.let { obj -> obj.text("id")?.let { id -> id to (obj.text("title") ?: "") } } }
            } ?: emptyMap(),
            referredByContacts = o.row("referredByContacts")?.mapNotNull { entry ->
                (entry.value as? JsonObject)?.let(DealEntityChip::of)?.let { entry.key to it }
            }?.toMap() ?: emptyMap(),
        )
    }
}
