/*
 * Fetches at most one asset row attached to the given job, ordered by creation time.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ

internal suspend fun loadEntityAssets(id: String): List<SJ> = rows(
    Db.from("entity_assets").select("id, title, url, kind")
        .eq("entity_type", "job").eq("entity_id", id)
        .order("created_at", false).limit(1),
)
