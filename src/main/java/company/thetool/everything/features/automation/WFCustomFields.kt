/*
 * Fetches the non-hidden custom fields for an entity type and turns each into a WFOption valued
 * "cf:" plus its id. Each list is memoized in memory per type; fields lacking an id or name are
 * skipped.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.api.Api

object WFCustomFields {
    private val cache = HashMap<String, List<WFOption>>()

    suspend fun load(entityType: String): List<WFOption> {
        if (entityType.isEmpty()) return emptyList()
        cache[entityType]?.let { return it }
        val list = runCatching { J(Api.getJson("/api/custom-fields?entity_type=$entityType")) }.getOrNull()
        // A failed request or parse returns an empty list that is not cached, so the next call
        // retries.
        if (list == null) return emptyList()
        val options = list.array.mapNotNull { f ->
            if (f["hidden"].bool) return@mapNotNull null
            val id = f["id"].text ?: return@mapNotNull null
            val name = f["name"].text ?: return@mapNotNull null
            WFOption("cf:$id", name)
        }
        cache[entityType] = options
        return options
    }

    fun entityType(table: String): String? = mapOf(
        "contacts" to "contact", "companies" to "company", "deals" to "deal",
    )[table]
}
