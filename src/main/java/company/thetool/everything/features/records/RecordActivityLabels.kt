/*
 * Turns activity event action keys and their JSON metadata into display text, icons and accent
 * colours for a record's activity feed. label, field and audit look the key up in a fixed map and
 * fall back to the key with underscores turned into spaces. config matches the action against a
 * list of literal keys and returns an icon pair plus a colour, with a default for unknown keys.
 * details picks a set of metadata fields for each kind of action and formats them into short
 * lines, routing most free text through clip so HTML is decoded and long values are shortened.
 */
package company.thetool.everything.features.records

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconAsset
import company.thetool.everything.ui.kit.RecordsIcons
import java.net.URI
import kotlinx.serialization.json.JsonObject

/** Labels, icons and detail lines for record activity events. */
internal object RecordActivityLabels {

    /** Action -> human label ("email_sent" -> "Email sent"). */
    private val labels: Map<String, String> = mapOf(
        "record_created" to "Record created",
        "field_updated" to "Field updated",
        "status_changed" to "Status changed",
        "company_linked" to "Company linked",
        "assigned_to_changed" to "Assigned to changed",
        "notes_updated" to "Notes updated",
        "custom_field_updated" to "Custom field updated",
        "document_linked" to "Document linked",
        "document_sent" to "Document sent",
        "document_signed" to "Document signed",
        "document_completed" to "Document completed",
        "document_viewed" to "Document viewed",
        "document_downloaded" to "Downloaded document",
        "document_cancelled" to "Document cancelled",
        "email_verified" to "Email verified",
        "email_enriched" to "Email enriched",
        "linkedin_enriched" to "LinkedIn data enriched",
        "task_assigned" to "Task assigned",
        "task_completed" to "Task completed",
        "task_auto_completed" to "Task cleared by reply",
        "task_added" to "Task added",
        "task_updated" to "Task updated",
        "task_removed" to "Task removed",
        "email_sent" to "Email sent",
        "email_received" to "Email received",
        "scheduled_email_sent" to "Scheduled email sent",
        "linkedin_message_sent" to "LinkedIn message sent",
        "linkedin_connect_sent" to "Connection request sent",
        "linkedin_connection_accepted" to "Connection accepted",
        "whatsapp_sent" to "WhatsApp message sent",
        "sms_sent" to "SMS sent",
        "call_initiated" to "Call initiated",
        "call_completed" to "Call completed",
        "sequence_enrolled" to "Added to sequence",
        "sequence_step_executed" to "Sequence step executed",
        "sequence_completed" to "Sequence completed",
        "meeting_booked" to "Meeting booked",
        "website_visit" to "Visited website",
        "website_identified" to "Identified on website",
        "link_click" to "Clicked a tracked link",
    )

    /**
     * Unknown actions are shown as the raw key with underscores replaced by spaces, for example
     * "plan_created" gives "plan created", so a new event type still renders without a map entry.
     */
    fun label(action: String): String = labels[action] ?: action.replace('_', ' ')

    /** Humanise a field key. */
    fun field(key: String): String = mapOf(
        "name" to "Name", "email" to "Email", "phone" to "Phone",
        "job_title" to "Job title", "company_id" to "Company", "status" to "Status",
        "location" to "Location", "headline" to "Headline", "linkedin_url" to "LinkedIn URL",
        "notes" to "Notes", "assigned_to" to "Assigned to",
    )[key] ?: key.replace('_', ' ')

    /** Verb for audit:* actions. */
    fun audit(action: String?): String = mapOf(
        "created" to "created this", "updated" to "made changes", "deleted" to "deleted this",
        "status_changed" to "changed status", "stage_changed" to "changed stage",
        "assigned" to "reassigned this", "shared" to "shared this",
        "completed" to "completed this", "closed" to "closed this",
    )[action ?: ""] ?: (action ?: "").replace('_', ' ')

    /** Icon and accent colour for an action. */
    @Composable
    fun config(action: String): Pair<Pair<Icon?, IconAsset?>, Color> {
        // Exactly one side of the icon pair is set.
        fun glyph(icon: Icon): Pair<Icon?, IconAsset?> = icon to null
        // Icons come from two sources, Icon glyphs and RecordsIcons assets; glyph and art each
        // fill one side of the pair and leave the other null, so callers can draw whichever is
        // set.
        fun art(asset: IconAsset): Pair<Icon?, IconAsset?> = null to asset
        // Named accents are reused across branches; some branches below use literal Color values
        // instead.
        val blue = Color(0xFF3B82F6); val green = Color(0xFF22C55E)
        val amber = Color(0xFFF59E0B); val red = Color(0xFFEF4444)
        val purple = Color(0xFFA855F7); val indigo = Color(0xFF6366F1)
        // Neutral colour for low-emphasis events and for the fallback branch.
        val muted = RecordInk.muted
        // Matching is exact string equality and the first matching branch wins; keys with the
        // "audit:" prefix need the full prefixed string, and any key not listed gets the activity
        // art in muted.
        return when (action) {
            // Creation / plan
            "record_created" -> art(RecordsIcons.uiRcAddPerson) to green
            "plan_created" -> art(RecordsIcons.uiRcFlag) to green
            "plan_status_changed" -> art(RecordsIcons.uiRcSparkles) to amber
            "assigned_to_changed" -> art(RecordsIcons.uiRcAddPerson) to muted
            // Document lifecycle
            "document_sent" -> glyph(Icon.sendMail) to muted
            "document_signed" -> art(RecordsIcons.uiRcCheckCircle) to green
            "document_completed" -> art(RecordsIcons.uiRcCheckCircle) to green
            "document_cancelled" -> art(RecordsIcons.uiRcXCircle) to red
            "document_viewed" -> art(RecordsIcons.uiRcEye) to muted
            "document_linked" -> art(RecordsIcons.uiRcFileText) to muted
            "document_downloaded" -> art(RecordsIcons.uiRcDownload) to muted
            // Enrichment
            "email_verified" -> glyph(Icon.mail) to Color(0xFF3B82F6)
            "email_enriched" -> art(RecordsIcons.uiRcSparkles) to purple
            "linkedin_enriched" -> art(RecordsIcons.uiRcLink) to blue
            // Plain edits
            "field_updated" -> glyph(Icon.edit) to blue
            "status_changed" -> art(RecordsIcons.uiRcSparkles) to amber
            "company_linked" -> art(RecordsIcons.uiRcBuilding) to muted
            "custom_field_updated" -> glyph(Icon.edit) to muted
            // Audit trail
            "audit:created" -> glyph(Icon.plus) to Color(0xFF059669)
            "audit:updated" -> glyph(Icon.edit) to Color(0xFF2563EB)
            "audit:deleted" -> glyph(Icon.trash) to Color(0xFFDC2626)
            "audit:status_changed", "audit:stage_changed" -> art(RecordsIcons.uiRcArrowRight) to Color(0xFFD97706)
            "audit:assigned" -> art(RecordsIcons.uiRcAddPerson) to Color(0xFF7C3AED)
            "audit:shared" -> glyph(Icon.share) to Color(0xFF2563EB)
            "audit:completed", "audit:closed" -> art(RecordsIcons.uiRcCheckCircle) to Color(0xFF059669)
            // Tasks / steps
            "task_created", "task_assigned" -> art(RecordsIcons.uiRcClipboardList) to blue
            "task_completed" -> art(RecordsIcons.uiRcCheckSquare) to green
            "task_auto_completed" -> art(RecordsIcons.uiRcCheckSquare) to green
            "note_updated", "stage_updated", "step_updated", "task_updated" -> glyph(Icon.edit) to muted
            // Comms
            "email_sent", "scheduled_email_sent" -> glyph(Icon.mail) to blue
            "email_received" -> glyph(Icon.mail) to green
            "linkedin_message_sent", "linkedin_connect_sent" -> art(RecordsIcons.uiRcLinkedinGlyph) to blue
            "linkedin_connect_accepted", "linkedin_connection_accepted" -> art(RecordsIcons.uiRcLinkedinGlyph) to green
            "whatsapp_sent" -> art(RecordsIcons.uiRcMessageCircle) to green
            "sms_sent" -> art(RecordsIcons.uiRcSmartphone) to purple
            "call_initiated" -> art(RecordsIcons.uiRcPhone) to blue
            "call_completed" -> art(RecordsIcons.uiRcPhoneOff) to muted
            // Sequences / outcomes
            "sequence_enrolled" -> art(RecordsIcons.uiRcPlayCircle) to indigo
            "sequence_step_executed" -> art(RecordsIcons.uiRcGitBranch) to indigo
            "sequence_completed" -> art(RecordsIcons.uiRcCheckCircle) to green
            "meeting_booked" -> art(RecordsIcons.uiRcCalendarCheck) to amber
            // Tracking
            "website_visit" -> glyph(Icon.globe) to Color(0xFF06B6D4)
            "website_identified" -> glyph(Icon.user) to Color(0xFF10B981)
            "link_click" -> glyph(Icon.navLinks) to Color(0xFF0EA5E9)
            else -> art(RecordsIcons.uiRcActivity) to muted
        }
    }

    /** Decode HTML, drop blank text, and clip to 60 chars. */
    fun clip(v: String?): String? {
        // A null input, or text that comes out null from the decode and blank check, ends the call
        // with null; callers use listOfNotNull or ?.let to drop such lines.
        val t = v?.let { RecordHTML.decode(it) }?.nilIfBlank() ?: return null
        // The cut is applied after decoding, so the limit counts decoded characters; a
        // 75-character value becomes its first 60 characters plus "…", 61 in all.
        return if (t.length > 60) t.take(60) + "…" else t
    }

    /** Per-event detail lines. */
    fun details(action: String, m: JsonObject?): List<String> {
        // Without metadata no action has any detail lines, not even the fixed fallback text of
        // linkedin_connect_sent.
        if (m == null) return emptyList()
        // Conditions are tested top to bottom; the prefix test for sequence_ and the else branch
        // rely on the exact-match branches above them.
        return when {
            action == "field_updated" -> {
                // A missing "changes" object is replaced by an empty one, so the loop runs zero
                // times and the result is an empty list.
                val changes = m.row("changes") ?: JsonObject(emptyMap())
                buildList {
                    for ((key, jv) in changes) {
                        // Entries that are not JSON objects leave change null, so to is null and
                        // the line reads as cleared.
                        val change = jv as? JsonObject
                        val to = change?.raw("to"); val from = change?.raw("from")
                        // Example: key "job_title" with from "CEO" and to "CTO" gives "Job title:
                        // CEO → CTO"; with no from it gives "Job title: set to CTO"; an empty or
                        // missing to gives "Job title: cleared".
                        val text = if (to.isNullOrEmpty()) "${field(key)}: cleared"
                        else if (from == null) "${field(key)}: set to $to" else "${field(key)}: $from → $to"
                        // Each change line is clipped on its own, so one long value does not hide
                        // the others.
                        clip(text)?.let { add(it) }
                    }
                }
            }

            action == "record_created" -> listOfNotNull(clip(m.raw("name")))
            // Example: task_title "Follow up" and channel "email" give "Follow up - they replied
            // on email"; with no channel the tail is "they called you".
            action == "task_auto_completed" -> listOfNotNull(
                clip("${m.raw("task_title").orEmpty()} - ${m.text("channel")?.let { "they replied on $it" } ?: "they called you"}"),
            )
            action == "task_assigned" || action == "task_completed" -> listOfNotNull(clip(m.raw("task_title")))
            // Only the subject is clipped; the To and From lines are added unclipped and only when
            // present.
            action in setOf("email_sent", "email_received", "scheduled_email_sent") -> listOfNotNull(
                clip(m.raw("subject")),
                m.text("to")?.let { "To: $it" },
                m.text("from")?.let { "From: $it" },
            )
            // The curly quotes are added before clipping, so they count toward the 60-character
            // limit.
            action in setOf("linkedin_message_sent", "whatsapp_sent", "sms_sent") -> listOfNotNull(
                m.text("message_preview")?.let { clip("“$it”") },
                m.text("phone"),
            )
            // This branch always yields exactly one line, using fixed text when profile_name is
            // absent.
            action == "linkedin_connect_sent" -> listOf(m.text("profile_name")?.let { "To $it" } ?: "Connection request sent")
            // Number and duration are joined with a space, then joined with the disposition by " -
            // "; for example number X, duration "3m" and disposition "answered" give "X (3m) -
            // answered".
            action == "call_initiated" || action == "call_completed" -> listOfNotNull(
                clip(listOfNotNull(
                    listOfNotNull(m.text("to_number"), m.text("duration")?.let { "($it)" }).joinToString(" ").nilIfBlank(),
                    m.text("disposition"),
                ).joinToString(" - ")),
            )
            // Catches every action starting with "sequence_", so all sequence events share this
            // layout.
            action.startsWith("sequence_") -> listOfNotNull(clip(m.raw("sequence_name")), m.text("step_type")?.let { "Step: $it" })
            // meeting_title is preferred; title is read only when meeting_title is null.
            action == "meeting_booked" -> listOfNotNull(clip(m.raw("meeting_title") ?: m.raw("title")))
            // Parts that are present are joined with " · ", for example "/pricing · from search ·
            // utm: spring".
            action == "website_visit" -> listOfNotNull(
                clip(listOfNotNull(m.text("landing_path"),
                    m.text("referrer")?.let { "from $it" },
                    m.text("utm_campaign")?.let { "utm: $it" }).joinToString(" · ")),
            )
            action == "link_click" -> listOfNotNull(
                clip(listOfNotNull(m.text("link_title") ?: m.text("destination_url")?.let { runCatching { URI(it).host }.getOrNull()?.replace("www.", "") },
                    m.text("source")?.let { "from $it" }).joinToString(" · ")),
            )
            else -> {
                // Fallback: document title, else email with status.
                m.text("document_title")?.let { return listOfNotNull(clip(it)) }
                // The document title, when present, has already returned from details early;
                // without an email there is nothing to show.
                val email = m.text("email") ?: return emptyList()
                // This line is not clipped, and a missing status leaves the text ending in " - ".
                listOf(email + " - " + (m.text("status") ?: ""))
            }
        }
    }
}
