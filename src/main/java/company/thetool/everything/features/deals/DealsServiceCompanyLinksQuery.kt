package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService

import kotlinx.serialization.json.JsonObject

/** `deal_companies` → `companies(...)`. */
internal suspend fun queryCompanyLinks(id: String): List<JsonObject> =
    RecordsService.rows(
        Db.from("deal_companies")
            .select("company_id, companies(id, name, domain, logo_url, industry)").eq("deal_id", id),
    )
