/*
 * Loads the contacts rows whose company_id equals the model's id, each as a full JSON object.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Db

import kotlinx.serialization.json.JsonObject

/** The company's contacts, ordered by name. */
class CompanyContacts(private val model: RecordDetailModel) {
    /**
     * Same pattern as CompanyChildren: the query goes through model.svc.rows inside model.safe.
     */
    suspend fun run(): List<JsonObject>? = model.safe {
        model.svc.rows(
            Db.from("contacts").select("*").eq("company_id", model.id).order("name")
        )
    }
}
