/*
 * Runs PostgREST reads and writes for the products, features and feature link tables, returning
 * rows as SJ. Reads build a select with an optional order; update and delete fold the filter map
 * into where clauses.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsDB

/**
 * The products tables through PostgREST. Filters are raw PostgREST pairs such as
 * `"id" to "eq.42"`.
 */
object ProductsApi {
    /**
     * Unwraps the response into its array of rows.
     */
    private suspend fun list(q: Db.Query): List<SJ> = SettingsDB.json(q).array

    suspend fun fetchProducts(): List<SJ> = list(Db.from("products").select("*").order("name"))
    suspend fun fetchFeatures(): List<SJ> = list(Db.from("features").select("*").order("sort_order"))
    suspend fun fetchPersonaLinks(): List<SJ> = list(Db.from("feature_personas").select("feature_id, persona_id"))
    suspend fun fetchSegmentLinks(): List<SJ> = list(Db.from("feature_company_segments").select("feature_id, company_profile_id"))

    /** Inserts [rows] into [table]; the first row the server returns. */
    suspend fun create(table: String, vararg rows: SJ): SJ {
        // One row is sent as a single object and several as an array.
        val body = if (rows.size == 1) rows[0].element else rows.map { it.element }
        // An array response is reduced to its first element; any other response is returned as it
        // is.
        return SettingsDB.json(Db.from(table).insert(body)).let { if (it.isArray) it[0] else it }
    }

    /**
     * Each filter entry becomes a where clause, so mapOf("id" to "eq.42") limits the update to
     * id=eq.42.
     */
    suspend fun update(table: String, filters: Map<String, String>, values: SJ): SJ =
        SettingsDB.json(filters.entries.fold(Db.from(table).update(values.element)) { q, (k, v) -> q.where(k, v) })

    suspend fun delete(table: String, filters: Map<String, String>) {
        // The filters are added the same way as in update before the delete is executed.
        Db.from(table).delete().let { filters.entries.fold(it) { q, (k, v) -> q.where(k, v) } }.execute()
    }
}
