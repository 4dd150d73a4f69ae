/*
 * Loads the recipients of one document, sorted by signing_order, as a list of J.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

suspend fun recipientsQuery(id: String): List<J> =
    CAPI.rows(Db.from("recipients").select("*")
        .eq("document_id", id).order("signing_order"))
