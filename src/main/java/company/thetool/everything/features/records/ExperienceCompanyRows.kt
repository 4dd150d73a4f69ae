/*
 * Finds companies whose name is in names, selecting only id, name, domain and logo_url, with no
 * ordering.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db
import kotlinx.serialization.json.JsonObject

internal suspend fun RecordDetailModel.experienceCompanyRows(names: List<String>): List<JsonObject> {
    // experienceCompanies returns early when names is empty.
    return svc.rows(
        Db.from("companies")
            .select("id, name, domain, logo_url")
            .`in`("name", names)
    )
}
