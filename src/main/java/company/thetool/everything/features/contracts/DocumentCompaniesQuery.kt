/*
 * Loads a document's company links, each row carrying company_id and the embedded companies
 * record.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

suspend fun documentCompaniesQuery(id: String): List<J> =
    CAPI.rows(Db.from("document_companies")
        .select("company_id, companies(*)")
        .eq("document_id", id))
