/*
 * Gets plan rows for one deal with id, title, status, icon and icon_color, ordered by created_at
 * and limited to one, so zero or one rows.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import kotlinx.serialization.json.JsonObject

internal suspend fun fetchPlanQuery(dealId: String): List<JsonObject> =
    Db.from("plans")
        .select("id, title, status, icon, icon_color")
        .eq("deal_id", dealId)
        .order("created_at", false)
        .limit(1)
        .let { query -> RecordsService.rows(query) }
