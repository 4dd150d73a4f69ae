/*
 * Holds the state for the workflow list screen. load reads workflows that are not archived, newest
 * first, and passes them to loadRows; it sets loaded even when the query fails. visible and counts
 * are worked out from rows on every read. toggle, delete and restore change rows locally first and
 * then call the API; when the call throws, they roll back or reload. The companion holds a save
 * counter, a prompt text and the label tables used for display.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.Toasts
import java.time.Instant

class WorkflowsModel {
    var rows by mutableStateOf<List<WorkflowRow>>(emptyList())
        internal set
    var loaded by mutableStateOf(false)
        private set
    var search by mutableStateOf("")
    /**
     * An empty statuses or triggers set applies no filter on that field.
     */
    var statuses by mutableStateOf<Set<String>>(emptySet())
    var triggers by mutableStateOf<Set<String>>(emptySet())

    /**
     * Any exception is swallowed, so rows keep their previous value. loaded is set in finally, so
     * a failed fetch still ends the loading state.
     */
    suspend fun load() {
        try {
            // The select returns all workflow columns plus the ids of their nested workflow_nodes.
            // Rows with status "archived" are left out on the server side.
            val res = Db.from("workflows").select("*, workflow_nodes(id)")
                .neq("status", "archived").order("updated_at", ascending = false).execute()
            val arr = J(res.json).array

            // Distinct so the owner lookup sends each owner id once.
            val ownerIds = arr.mapNotNull { it["owner_id"].text }.distinct()
            val wfIds = arr.mapNotNull { it["id"].text }
            // Runs from the last 30 days
            val since = Instant.now().minusSeconds(30L * 24 * 60 * 60).toString()
            loadRows(arr, ownerIds, wfIds, since)
        } catch (_: Exception) {
        } finally { loaded = true }
    }

    val visible: List<WorkflowRow>
        get() {
            // The query is trimmed and lowercased, and names are lowercased too. So the query "
            // Lead " matches "New lead flow".
            val q = search.trim().lowercase()
            return rows.filter { r ->
                (q.isEmpty() || r.name.lowercase().contains(q)) &&
                (statuses.isEmpty() || r.listStatus in statuses) &&
                (triggers.isEmpty() || r.triggerType in triggers)
            }
        }

    /** Rows per status; deleted rows count apart, and any other status counts as a draft. */
    data class Counts(val active: Int, val paused: Int, val draft: Int, val deleted: Int)

    /**
     * Draft is the remainder. For example, 5 rows with 2 active, 1 paused and 1 deleted give draft
     * = 5 − 2 − 1 − 1 = 1.
     */
    val counts: Counts
        get() = rows.groupingBy { it.listStatus }.eachCount().let { c ->
            Counts(c["active"] ?: 0, c["paused"] ?: 0, rows.size - (c["active"] ?: 0) - (c["paused"] ?: 0) - (c["deleted"] ?: 0), c["deleted"] ?: 0)
        }

    private fun replaceRow(id: String, change: (WorkflowRow) -> WorkflowRow) {
        // This assigns a new list so the state change is seen. Every row with a matching id is
        // changed, and an unknown id changes nothing.
        rows = rows.map { if (it.id == id) change(it) else it }
    }

    suspend fun toggle(w: WorkflowRow) {
        // Any status other than "active", such as a draft, toggles to "active".
        val next = if (w.status == "active") "paused" else "active"
        // The row changes before the network call. The catch puts back w.status, which was
        // captured when toggle was called.
        replaceRow(w.id) { it.copy(status = next) }
        try {
            Api.patchJson("/api/workflows/${w.id}", mapOf("status" to next))
            Toasts.show(if (next == "active") "Workflow is live" else "Workflow paused")
        } catch (_: Exception) {
            replaceRow(w.id) { it.copy(status = w.status) }
            Toasts.error("Failed to update status")
        }
    }

    suspend fun delete(id: String) {
        // The row stays in rows with its deleted flag set, and a failed call clears the flag
        // again.
        replaceRow(id) { it.copy(deleted = true) }
        try {
            Api.deleteJson("/api/workflows/$id")
            Toasts.show("Workflow deleted. Its run history stays.")
        } catch (_: Exception) {
            replaceRow(id) { it.copy(deleted = false) }
            Toasts.error("Failed to delete workflow")
        }
    }

    suspend fun restore(id: String) {
        // On failure nothing is rolled back locally. Instead, load refetches the list from the
        // server.
        replaceRow(id) { it.copy(status = "paused", deleted = false) }
        try {
            Api.patchJson("/api/workflows/$id", mapOf("restore" to true))
            Toasts.show("Workflow restored, paused")
        } catch (_: Exception) {
            Toasts.error("Failed to restore workflow")
            load()
        }
    }

    companion object {
        /** Counts the builder's saves; the list reloads on each, so a step added and left at once shows in its count. */
        val saves = mutableIntStateOf(0)

        /**
         * The prompt lists the connector tool calls in the order to use them and ends with a
         * lead-in line.
         */
        const val BUILD_PROMPT =
            "Set up a workflow in everything for me, using the everything connector tools.\n\n" +
            "Process: (1) call list_workflow_capabilities to see the trigger types, action types, condition/config shapes and my workspace's forms, sequences and teammates; (2) create_workflow; (3) set_workflow_nodes to build the steps, using condition nodes with met/not_met branches, delays and multiple actions as needed; (4) show me a short summary of what you built; (5) activate it with update_workflow({status:\"active\"}). If something I ask for isn't a curated action, use a run_tool step (check get_platform_action_schema for its arguments).\n\n" +
            "Here's what I want the workflow to do:"

        val triggerLabels = mapOf(
            "form_submitted" to "Form submitted", "record_created" to "Record created",
            "record_updated" to "Record updated", "record_deleted" to "Record deleted",
            "contact_status_changed" to "Person status changed",
            "company_status_changed" to "Company status changed",
            "deal_stage_changed" to "Deal stage changed",
            "ticket_stage_changed" to "Ticket stage changed",
            "task_completed" to "Task completed", "meeting_booked" to "Meeting booked",
            "meeting_cancelled" to "Meeting cancelled", "message_reply_received" to "Message reply received",
            "call_logged" to "Call logged", "activity_logged" to "Platform activity",
            "payment_activity" to "Payment or subscription", "post_engagement_received" to "Comment or reaction on a post",
            "schedule" to "On a schedule",
        )
        /**
         * This list holds the same 17 keys as triggerLabels, in the same order, and gives a fixed
         * display order. A new trigger needs an entry in both.
         */
        val triggerOrder = listOf(
            "form_submitted", "record_created", "record_updated", "record_deleted",
            "contact_status_changed", "company_status_changed", "deal_stage_changed",
            "ticket_stage_changed", "task_completed", "meeting_booked", "meeting_cancelled",
            "message_reply_received", "call_logged", "activity_logged", "payment_activity",
            "post_engagement_received", "schedule",
        )
        val entityLabels = mapOf(
            "contacts" to "Person", "companies" to "Company", "deals" to "Deal",
            "record_tasks" to "Task", "support_tickets" to "Ticket", "meetings" to "Meeting",
        )

        /**
         * The map is built on each call. Any status not in it, including an empty string, is
         * labelled "Draft".
         */
        fun statusLabel(s: String) = mapOf("deleted" to "Deleted", "active" to "Live", "paused" to "Paused")[s] ?: "Draft"
    }
}
