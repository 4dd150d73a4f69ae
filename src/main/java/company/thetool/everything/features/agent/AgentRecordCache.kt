/*
 * Fetches display details (label, image URL, domain) for records identified by kind and id, in
 * batches, and publishes them into a Compose snapshot map so readers recompose when entries
 * arrive. request queues ids per kind and schedules a single delayed flush. flush drains the queue
 * and runs loadKind for each kind concurrently, then merges the returned maps into resolved. Each
 * kind:id key is queued at most once.
 */
package company.thetool.everything.features.agent

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import company.thetool.everything.data.Db
import company.thetool.everything.data.objects
import company.thetool.everything.data.oneOrFirst
import company.thetool.everything.data.str
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object AgentRecordCache {
    data class Resolved(val label: String?, val imageURL: String?, val domain: String?)

    val resolved: SnapshotStateMap<String, Resolved> = mutableStateMapOf()

    private val pending = HashMap<String, MutableSet<String>>()
    private val requested = HashSet<String>()
    private var flushing = false

    /**
     * Maps each kind to its table and selected columns; people and contacts both read the contacts
     * table.
     */
    private val sources: Map<String, Pair<String, String>> = mapOf(
        "people" to ("contacts" to "id, first_name, last_name, image_url"),
        "contacts" to ("contacts" to "id, first_name, last_name, image_url"),
        "companies" to ("companies" to "id, name, logo_url, domain"),
        "deals" to ("deals" to "id, name, deal_companies(companies(name, logo_url, domain))"),
        "tasks" to ("record_tasks" to "id, title"),
        "contracts" to ("documents" to "id, title"),
        "purchase-orders" to ("purchase_orders" to "id, title")
    )

    fun isRecordKind(kind: String) = sources.containsKey(kind)

    /**
     * Stored keys use the lowercased id, so a mixed-case id here finds nothing.
     */
    fun get(kind: String, id: String): Resolved? = resolved["$kind:$id"]

    /** Queues a batched lookup for this (kind, id), flushed after a short delay.
     * Duplicate requests are no-ops. */
    fun request(kind: String, id: String) {
        val key = "$kind:$id"
        if (kind !in sources || key in requested) return
        requested.add(key)
        pending.getOrPut(kind) { LinkedHashSet() }.add(id)
        // Only the first request while no flush is scheduled launches a job; requests within the
        // next 40 ms join the same batch.
        if (flushing) return
        flushing = true
        agentScope.launch {
            delay(40)
            flush()
        }
    }

    private suspend fun flush() {
        // Cleared before the queries run, so requests made while they are in flight schedule a new
        // flush.
        flushing = false
        // Copying and then clearing keeps this batch apart from ids queued later.
        val batch = pending.toMap()
        pending.clear()
        // Resolve every kind in this batch concurrently, each as ONE IN query.
        val maps = coroutineScope {
            batch.map { (kind, ids) -> async { loadKind(kind, ids) } }.awaitAll()
        }
        maps.forEach { resolved.putAll(it) }
    }

    private suspend fun loadKind(kind: String, ids: Set<String>): Map<String, Resolved> {
        val (table, columns) = sources[kind] ?: return emptyMap()
        // A failed query yields no rows, and those keys stay in requested, so they are not queued
        // again.
        val rows = runCatching {
            objects(Db.from(table).select(columns).`in`("id", ids.toList()).execute().json)
        }.getOrElse { emptyList() }

        val result = mutableMapOf<String, Resolved>()

        for (row in rows) {
            val id = row.str("id") ?: continue

            val firstName = row.str("first_name")
            val lastName = row.str("last_name")
            // For example, first_name "Ana" with no last_name gives "Ana"; with neither name, name
            // and then title are used.
            val label = if (firstName == null && lastName == null) row.str("name") ?: row.str("title")
                        else "${firstName ?: ""} ${lastName ?: ""}".trim()
            var imageURL = row.str("image_url") ?: row.str("logo_url")
            var domain = row.str("domain")

            if (kind == "deals") {
                // Takes the company from the first deal_companies entry; its domain replaces the
                // row's, even when null.
                val company = row["deal_companies"].oneOrFirst()?.get("companies").oneOrFirst()
                if (company != null) {
                    if (imageURL == null) imageURL = company.str("logo_url")
                    domain = company.str("domain")
                }
            }

            // An empty label is stored as null.
            result["$kind:${id.lowercase()}"] = Resolved(label?.takeIf { it.isNotEmpty() }, imageURL, domain)
        }
        return result
    }
}
