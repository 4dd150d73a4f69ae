/*
 * Loads the audit_logs rows for one document id, ordered by created_at, as a list of J.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J

suspend fun auditLogsQuery(id: String): List<J> =
    CAPI.rows(Db.from("audit_logs").select("*")
        .eq("document_id", id)
        .order("created_at", false))
