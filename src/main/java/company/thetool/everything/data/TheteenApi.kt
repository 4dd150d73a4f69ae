package company.thetool.everything.data

import kotlinx.serialization.json.JsonObject

/** Table reads with PostgREST filter pairs, over [Db]. */
object TheteenApi {

    /**
     * Rows of [table]: the [select] columns, each `column to "op.value"` pair of [query] as a
     * filter, sorted by [order] (`column to descending`), at most [limit] rows.
     */
    suspend fun rows(
        table: String,
        select: String = "*",
        query: List<Pair<String, String>> = emptyList(),
        order: Pair<String, Boolean>? = null,
        limit: Int? = null,
    ): List<JsonObject> {
        var q = Db.from(table).select(select)
        for ((column, filter) in query) q = q.where(column, filter)
        if (order != null) q = q.order(order.first, desc = order.second)
        if (limit != null) q = q.limit(limit)
        return q.execute().rows
    }

    /** The filter that leaves out rows in the trash (soft-deleted). */
    fun notInTrash(): List<Pair<String, String>> = listOf("deleted_at" to "is.null")
}
