package company.thetool.everything.features.records

import company.thetool.everything.data.Db

import kotlinx.serialization.json.JsonObject

/** Email domains of the company, ordered by is_primary descending. */
internal suspend fun RecordDetailModel.domains(): List<JsonObject>? = safe {
    // false means descending, so rows with is_primary true come first.
    svc.rows(
        Db.from("company_email_domains").select("*").eq("company_id", id).order(
            "is_primary",
            false,
        ),
    )
}
