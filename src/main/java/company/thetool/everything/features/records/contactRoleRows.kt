package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

/**
 * Contact role rows of this company, in sort order.
 */
internal suspend fun contactRoleRows(model: RecordDetailModel): List<JsonObject> =
    model.svc.rows(
        Db.from("company_contact_roles")
            .select("*")
            .eq("company_id", model.id)
            .order("sort_order"),
    )
