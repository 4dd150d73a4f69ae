/*
 * Loads every cc_recipients row whose document_id matches the given id, returned as a list of J.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

suspend fun ccRecipientsQuery(id: String): List<J> =
    CAPI.rows(Db.from("cc_recipients").select("*")
        .eq("document_id", id))
