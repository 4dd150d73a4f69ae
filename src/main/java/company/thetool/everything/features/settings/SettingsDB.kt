package company.thetool.everything.features.settings

import company.thetool.everything.auth.Auth
import company.thetool.everything.data.Db

object SettingsDB {
    suspend fun json(q: Db.Query): SJ = SJ(q.execute().json)

    // First array element, or the result itself when it is a non-empty object.
    suspend fun first(q: Db.Query): SJ? {
        val n = json(q)
        return n.array.firstOrNull() ?: n.takeIf { it.isObject && it.obj.isNotEmpty() }
    }
    /**
     * Matches on `column` (default `id`); every row whose column equals `id` is updated.
     */
    suspend fun update(table: String, values: Map<String, Any?>, column: String = "id", id: String?) {
        Db.from(table).update(values).eq(column, requireNotNull(id)).execute()
    }
    /**
     * Re-read from Auth on every access, never cached here.
     */
    val userId: String? get() = Auth.userId
}
