/*
 * Fetches audit log rows for the contracts list store, newest first by created_at.
 */
package company.thetool.everything.features.contracts

import company.thetool.everything.data.Db

/**
 * Sorting before limiting keeps the latest 5000 entries when more exist.
 */
private suspend fun fetchAuditLogs() = CAPI.rows(
    Db.from("audit_logs")
        .select("document_id, recipient_id, action, created_at")
        .order("created_at", ascending = false)
        .limit(5000)
)

internal suspend fun ContractsListStore.loadAudit() = fetchAuditLogs()
