/*
 * Turns workflow trigger types, node types and node config into the display labels, one-line
 * summaries and icons shown for an automation. Callers pass raw type strings and config values
 * read through J and WFNode.cfg. Missing or unknown values fall back to a fixed prompt or default
 * rather than failing. Option labels come from WFTriggerDefs, WFUpdateDefs and AreaFormat. The
 * object keeps no mutable state of its own.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption

object WFLabels {
    /**
     * Keyed by trigger type string, so a lookup of a type not listed here returns null and the
     * caller supplies its own text.
     */
    val trigger: Map<String, String> = mapOf(
        "form_submitted" to "Form submitted",
        "record_created" to "Record created",
        "record_updated" to "Record updated",
        "record_deleted" to "Record deleted",
        "contact_status_changed" to "Person status changed",
        "company_status_changed" to "Company status changed",
        "deal_stage_changed" to "Deal stage changed",
        "ticket_stage_changed" to "Ticket stage changed",
        "task_completed" to "Task completed",
        "meeting_booked" to "Meeting booked",
        "meeting_cancelled" to "Meeting cancelled",
        "message_reply_received" to "Message reply received",
        "call_logged" to "Call logged",
        // Two spellings share one label.
        "platform_activity" to "Platform activity",
        "activity_logged" to "Platform activity",
        "payment_event" to "Payment or subscription",
        "payment_activity" to "Payment or subscription",
        "post_engagement_received" to "Comment or reaction on a post",
        "schedule" to "On a schedule",
    )
    /**
     * Keyed by node actionType; defaultLabel falls back to "Action" for any key not found here.
     */
    val actions: Map<String, String> = mapOf(
        "create_task" to "Create task",
        "assign_owner" to "Assign teammate",
        "notify_team" to "Notify teammates",
        "send_email" to "Send email",
        "enroll_in_sequence" to "Add to sequence",
        "remove_from_sequences" to "Remove from sequences",
        "update_record" to "Update record",
        "log_activity" to "Log a note",
        "create_ticket" to "Create ticket",
        "enrich_phone" to "Find phone number",
        "verify_phone" to "Verify phone numbers",
        "send_x_dm" to "Send X DM",
        "publish_x_post" to "Publish X post",
        "webhook" to "Send webhook",
        "run_tool" to "Platform action",
    )
    /** One-line descriptions, used as the summary fallback for actions without their own. */
    private val actionDesc: Map<String, String> = mapOf(
        "enroll_in_sequence" to "Enroll the person in a sequence",
        "remove_from_sequences" to "Unenroll from sequences",
        "assign_owner" to "Set the record's owner",
        "enrich_phone" to "Look up their phone number",
        "verify_phone" to "Check their phone numbers",
    )

    /**
     * The three fixed node types get set labels, and every other nodeType is treated as an action,
     * so a null or unlisted actionType yields "Action".
     */
    fun defaultLabel(nodeType: String, actionType: String?): String = when (nodeType) {
        "delay" -> "Wait / Delay"
        "ai" -> "AI step"
        "condition" -> "Condition"
        else -> actions[actionType] ?: "Action"
    }

    fun triggerSummary(type: String, c: J): String =
        when (type) {
            // Record triggers name the entity; updates also count the watched fields.
            "record_created", "record_updated", "record_deleted" -> {
                // An entity missing from entityOptions, or absent altogether, is labelled
                // "Person".
                val entity = c["entity"].text
                val entityLabel = WFTriggerDefs.entityOptions.firstOrNull { it.value == entity }?.label ?: "Person"
                val fields = c["watched_fields"].array.size
                // The field count is added only for updates with at least one watched field, so
                // three fields give "Person · 3 fields".
                entityLabel + (if (type == "record_updated" && fields > 0) " · $fields fields" else "")
            }
            "schedule" -> {
                // A missing hour defaults to 9, and a fractional value is truncated by toInt.
                val hour = c["hour"].double?.toInt() ?: 9
                val ampm = if (hour >= 12) "PM" else "AM"
                // Converts to a 12-hour clock: hour 0 gives 12 AM, hour 12 gives 12 PM, and hour
                // 13 gives 1 PM.
                val h12 = when (hour % 12) { 0 -> 12; else -> hour % 12 }
                val time = " at $h12:00 $ampm"
                // A missing or unrecognised frequency is shown as daily, and "hourly" ignores the
                // hour entirely.
                when (c["frequency"].text ?: "daily") {
                    "hourly" -> "Every hour"
                    "daily" -> "Daily$time"
                    "weekly" -> "Weekly$time"
                    "monthly" -> "Monthly$time"
                    else -> "Daily$time"
                }
            }
            "form_submitted" ->
                if (c["form_id"].text == null) "Any form" else "One form"
            // Which channels a reply counts from.
            "message_reply_received" -> {
                // Non-text entries are dropped, and a channel key not found in channelOptions is
                // shown as the raw key.
                val channels = c["channels"].array
                    .mapNotNull { it.text }
                if (channels.isEmpty()) "Every channel"
                else channels.joinToString(", ") { key ->
                    WFTriggerDefs.channelOptions.firstOrNull { it.value == key }?.label ?: key
                }
            }
            // Status and stage transitions: "from" to "to".
            else -> {
                // Every trigger type not matched above lands here, including task, meeting and
                // call triggers. A "from" value without a "to" still gives "Tap to change".
                val from = c["from"].text
                val to = c["to"].text
                when {
                    from != null && to != null -> "${AreaFormat.pretty(from)} to ${AreaFormat.pretty(to)}"
                    to != null -> "To ${AreaFormat.pretty(to)}"
                    else -> "Tap to change"
                }
            }
        }

    /**
     * The node type is checked first, and the action type is consulted only for action nodes; any
     * unlisted action gets the wrench icon.
     */
    fun icon(n: WFNode): Icon = when (n.nodeType) {
        "condition" -> Icon.filter
        "delay" -> Icon.clock
        "ai" -> Icon.sparkles
        else -> when (n.actionType) {
            "create_task" -> Icon.tasks
            "assign_owner" -> Icon.user
            "notify_team" -> Icon.bell
            "send_email" -> Icon.mail
            "enroll_in_sequence", "remove_from_sequences" -> Icon.navSequences
            "update_record" -> Icon.edit
            "log_activity" -> Icon.edit
            "create_ticket" -> Icon.navTickets
            "enrich_phone", "verify_phone" -> Icon.phone
            "send_x_dm", "publish_x_post" -> Icon.brandX
            "webhook" -> Icon.link
            "run_tool" -> Icon.wrench
            else -> Icon.wrench
        }
    }

    /**
     * Returns the node's config text for the key, or null, which lets each summary branch
     * substitute its own prompt with ?:.
     */
    private fun summaryText(node: WFNode, key: String): String? =
        node.cfg(key).text

    /**
     * The members list is used only to resolve names for notify_team. Other actions without their
     * own branch use actionDesc, or an empty string.
     */
    fun summary(n: WFNode, members: List<PickerOption>): String = when (n.nodeType) {
        "condition" -> {
            val groups = n.cfg("groups").array
            // Conditions are totalled across all groups, so groups holding 1 and 2 conditions give
            // "3 rules in 2 groups". Groups that are all empty still show "No rules yet".
            val count = groups.sumOf { g -> g["conditions"].array.size }
            if (count == 0) "No rules yet"
            else "$count ${if (count == 1) "rule" else "rules"} in ${groups.size} ${if (groups.size == 1) "group" else "groups"}"
        }
        "delay" -> {
            // A missing delay defaults to 1440 minutes, which displays as one day.
            val m = n.cfg("delay_minutes").double ?: 1440.0
            when {
                // Whole days win first, then whole hours, then minutes. For example 2880 gives
                // "Wait 2 days", 1500 gives "Wait 25 hours", and 90 gives "Wait 90 min".
                m >= 1440.0 && m % 1440.0 == 0.0 -> { val d = (m / 1440.0).toInt(); "Wait $d ${if (d == 1) "day" else "days"}" }
                m >= 60.0 && m % 60.0 == 0.0 -> { val h = (m / 60.0).toInt(); "Wait $h ${if (h == 1) "hour" else "hours"}" }
                else -> "Wait ${m.toInt()} min"
            }
        }
        "ai" -> summaryText(n, "prompt") ?: "Tell the agent what to do"
        else -> when (n.actionType) {
            "send_email" -> summaryText(n, "subject") ?: "Set a subject"
            "create_task" -> summaryText(n, "title") ?: "Set a title"
            // Ticket creation leads with the subject.
            "create_ticket" -> summaryText(n, "subject") ?: "Set a subject"
            "log_activity" -> summaryText(n, "note") ?: "Write the note"
            "webhook" -> summaryText(n, "url") ?: "Set the URL"
            // Show the actual recipient names, not a count.
            "notify_team" -> {
                // Member ids are matched against PickerOption.id, and non-text entries are
                // skipped.
                val ids = n.cfg("member_ids").array
                    .mapNotNull { it.text }.toSet()
                // Names follow the order of the members list, not the order of the config ids, and
                // ids with no matching member are silently omitted.
                val names = members.filter { ids.contains(it.id) }.map { it.label }
                // If none of the ids match a member, the summary falls back to the message text,
                // then to a prompt.
                if (names.isEmpty()) summaryText(n, "message") ?: "Choose who to notify"
                else "To ${names.joinToString(", ")}"
            }
            // Name the target record and its changed fields (e.g. "Person: Lead
            // status, Company").
            "update_record" -> {
                // Defaults the target to "contact", and any target key missing from
                // WFUpdateDefs.targets is labelled "Person".
                val targetKey = summaryText(n, "target") ?: "contact"
                val targetLabel = WFUpdateDefs.targets.firstOrNull { it.first == targetKey }?.second ?: "Person"
                // Entries without a text "field" value are dropped, and field keys unknown for the
                // target are shown as the raw key.
                val fieldKeys = n.cfg("fields").array
                    .mapNotNull { it["field"].text }
                val labels = fieldKeys.map { key ->
                    WFUpdateDefs.fields[targetKey]?.firstOrNull { it.value == key }?.label ?: key
                }
                if (labels.isEmpty()) "Choose fields to set" else "$targetLabel: ${labels.joinToString(", ")}"
            }
            "run_tool" -> summaryText(n, "tool_name")?.let { AreaFormat.pretty(it) } ?: "Choose an action"
            // Lead with the message itself.
            "send_x_dm" -> summaryText(n, "message") ?: "Write the message"
            // Post to X — lead with the body text.
            "publish_x_post" -> summaryText(n, "content") ?: "Write the post"
            else -> actionDesc[n.actionType] ?: ""
        }
    }
}
