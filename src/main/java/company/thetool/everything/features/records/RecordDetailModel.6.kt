package company.thetool.everything.features.records

import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// This part loads the LinkedIn connection status and active task count, and saves an
// edited field of the record.
// Members used here and declared elsewhere in the class:
//   var record: JsonObject?
//   var linkedInStatus: String?
//   var linkedInConnectedAt: Instant?
//   var activeTasks: Int?
//   val workspaceId: String?
//   suspend fun <T> safe(block: suspend () -> T): T?
//   private suspend fun afterPersonSave(field: String, value: Any?)
//   private suspend fun reloadCompanyLinks()
//   private suspend fun chaseEmailIfSurnameLanded(previousLast: String?)
class RecordDetailModel(
    private val svc: RecordsService,
    val entity: RecordEntity,
    val id: String,
) : RecordOptionEditor {

    // ── LinkedIn connection status ─────────────────────────
    // "connected" | "pending" | "unknown", read from the latest row in
    // `linkedin_connection_requests` for this record's LinkedIn URN.

    suspend fun loadLinkedInStatus() {
        val r = record ?: return
        val urn = r.text("linkedin_urn") ?: return
        val workspaceId = workspaceId ?: return
        // limit(1) runs before the sender check, so if the newest request was sent by another user
        // the status is "unknown", even when an older request of our own exists.
        val conns = safe {
            svc.rows(
                Db.from("linkedin_connection_requests")
                    .select("id, status, connected_at, sent_by")
                    .eq("workspace_id", workspaceId)
                    .eq("target_linkedin_urn", urn)
                    .order("sent_at", ascending = false)
                    .limit(1)
            )
        }
        // Only a request sent by the current user (or with no sender) counts.
        val conn = conns?.firstOrNull()?.takeIf { it.text("sent_by") == null || (it.text("sent_by")) == svc.userId }
        val status = conn?.text("status")
        linkedInConnectedAt = conn?.dateOf("connected_at")
        // A null status, from no row or a failed query, also maps to "unknown".
        linkedInStatus = when (status) {
            "connected" -> "connected"
            "pending" -> "pending"
            else -> "unknown"
        }
    }

    suspend fun reloadActiveTasks() {
        val json = safe { svc.get("/api/tasks?entity_type=${entity.customFieldEntity}&entity_id=${id}") }
        // Stays null if the request fails. A task with no status counts as active.
        activeTasks = json?.asObjects()?.count { it.text("status") !in setOf("complete", "skipped") }
    }

    // MARK: Mutations

    suspend fun save(field: String, value: Any) {
        val r = record ?: return
        val previous = r[field]
        var changes = mutableMapOf<String, Any?>(field to value)
        // A changed email resets its verification status to "no_status".
        if (field == "email" && value != previous.asString) {
            changes["email_status"] = "no_status"
        }
        // The company domain is stored as the bare host, never as a pasted URL.
        if (entity == RecordEntity.Company && field == "domain" && value is String) {
            changes["domain"] = RecordFormat.host(value)?.substringBefore('/') ?: value
        }
        // Editing a person's full name also derives the surname from the new name.
        val previousLastName = r.text("last_name")
        if (entity == RecordEntity.Person && field == "name") {
            Companion.surnameFromFullName(value as? String, previousLastName)?.let { changes["last_name"] = it }
        }
        // Optimistic update: the UI shows the change at once, and the catch block restores the
        // snapshot r if the server call fails.
        record = r.with(changes)
        try {
            val updated = svc.update(entity, id, changes)
            // A null reply keeps the optimistic local record.
            updated?.let { record = it }
            // Mark the field as edited by hand.
            svc.markManuallyEdited(entity, id, listOf(field))
            Haptic.success()
            // A LinkedIn URL that points to a different profile is handled in the background.
            if (field == "linkedin_url" && value is String && value.isNotEmpty()
                && RecordLinkedInIdentifier.normalized(value)
                != RecordLinkedInIdentifier.normalized(previous.asString ?: "")
            ) {
                // Not awaited; save returns without waiting for this routine.
                AppSession.scope.launch { svc.linkedInChangeRoutine(context, this@RecordDetailModel) }
            }
            if (entity == RecordEntity.Person) {
                afterPersonSave(field, value)
                chaseEmailIfSurnameLanded(previousLastName)
            }
            // A company's status or parent changed: reload its company links.
            if (entity == RecordEntity.Company && (field == "status" || field == "parent_company_id")) {
                reloadCompanyLinks()
            }
        } catch (e: Exception) {
            // Rethrow cancellation so the coroutine still stops; otherwise it would roll back the
            // edit and show an error toast.
            if (e is CancellationException) throw e
            record = r
            Toasts.error(e.message?.takeIf { it.isNotEmpty() } ?: "Failed to update $field")
        }
    }

}
