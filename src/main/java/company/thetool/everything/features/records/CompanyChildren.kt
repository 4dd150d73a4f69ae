/*
 * Loads the companies rows whose parent_company_id matches the model's id, each row returned as a
 * raw JSON object.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db

import kotlinx.serialization.json.JsonObject

/** Child companies (by parent_company_id), ordered by name. */
class CompanyChildren(private val model: RecordDetailModel) {
    /**
     * The nullable return type comes from model.safe, and every column is selected.
     */
    suspend fun run(): List<JsonObject>? = model.safe {
        model.svc.rows(
            Db.from("companies").select("*").eq("parent_company_id", model.id).order("name")
        )
    }
}
