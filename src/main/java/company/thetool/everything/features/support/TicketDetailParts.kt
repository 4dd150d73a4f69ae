/*
 * Draws the ticket detail screen's tab strip, its conversation and activity tab bodies, and the
 * Details card's badges and value cells. The conversation and activity cards take a nullable list:
 * null shows a skeleton, an empty list shows a quiet note, and otherwise there is one line per
 * item. The priority, category and owner cells each anchor a GlassMenu. Each menu item calls
 * TicketDetailModel.patch with a one-key map naming the ticket field, plus a copy lambda that sets
 * the same field on the TicketRecord. The SLA and source cells are read-only.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// The ticket detail's tab strip, its tab bodies and the Details card's marks and values.

/** A row of capsule tabs ([id] to label); the selected one is filled. */
@Composable
internal fun PillTabs(
    tabs: List<Pair<String, String>>,
    selection: String,
    onSelection: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // horizontalScroll lets a long tab list run past the screen width and scroll, rather than wrap
    // or squeeze.
    Row(modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        tabs.forEach { (id, label) ->
            val on = id == selection
            // The selected tab swaps its colours (onInk text on an ink fill). Tapping it does
            // nothing, because onSelection fires only for a different id, so the caller never gets
            // a repeat call for the current tab.
            Text(
                label,
                style = Type.sans(14.sp, FontWeight.Medium, if (on) Palette.onInk else Palette.ink),
                modifier = Modifier.background(if (on) Palette.ink else Palette.oat, capsule)
                    .tap { if (!on) onSelection(id) }
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** [PillTabs] inset by the page gutter. */
@Composable
internal fun SupportTabStrip(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) =
    PillTabs(tabs, selected, onSelect, Modifier.padding(horizontal = company.thetool.everything.ui.kit.Metrics.gutter))

/** Conversation rows: who, the last message and when; unread ones are bold. Null is loading. */
@Composable
internal fun SupportConversationsCard(title: String, subtitle: String? = null, rows: List<SupportConversation>?) {
    // Read here, during composition, so the row click lambdas below can use it.
    val nav = localNav.current
    // rows?.size passes no count while loading, so the header shows a count only once the rows are
    // known.
    SupportSection(title, rows?.size) {
        if (subtitle != null) SupportQuiet(subtitle)
        // The null check comes first so that isEmpty is reached only on a real list. In each row's
        // subtitle, ifEmpty { null } lets listOfNotNull drop an empty relative time: snippet
        // "Thanks" with no time gives "Thanks", not "Thanks · ".
        when {
            rows == null -> SupportDetailSkeleton()
            rows.isEmpty() -> SupportQuiet("No conversations yet.")
            else -> rows.forEach { c ->
                SupportEntityLine(
                    title = c.name,
                    subtitle = listOfNotNull(c.snippet, SupportFormat.relative(c.lastMessageAt).ifEmpty { null }).joinToString(" · "),
                    onClick = { nav.open("/inbox/${c.id}") },
                    trailing = { if (c.unread > 0) SupportBadge("${c.unread}") },
                ) { Avatar(c.name, c.imageUrl, 30.dp) }
            }
        }
    }
}

/** The activity log of [entity] [id], newest first; null is loading. */
@Composable
internal fun SupportActivityTab(activity: List<ActivityLog>?, entity: String, id: String) {
    // Same loading, empty and list states as the conversations card, with the count again omitted
    // while null.
    SupportSection("Activity", activity?.size) {
        when {
            activity == null -> SupportDetailSkeleton()
            // entity goes straight into the note: "ticket" gives "No activity on this ticket yet."
            activity.isEmpty() -> SupportQuiet("No activity on this $entity yet.")
            else -> activity.forEach { a ->
                val who = a.actorName ?: a.contactName
                // The actor's name wins over the contact's, and the same order holds for the
                // avatar image. With neither name, the title is just the action label and the
                // avatar is drawn from "?".
                SupportEntityLine(
                    title = listOfNotNull(who, ActivityLabels.label(a.action)).joinToString(" "),
                    subtitle = SupportFormat.relative(a.createdAt),
                ) { Avatar(who ?: "?", a.actorAvatarUrl ?: a.contactImageUrl, 26.dp) }
            }
        }
    }
}

// ── The Details card's marks ─────────────────────────────────────────────────

@Composable
internal fun requesterBadge(requester: TicketPerson) = Avatar(requester.display, requester.imageUrl, 30.dp)

/**
 * Same 30dp avatar as requesterBadge, but with no image, for a requester known only by name.
 */
@Composable
internal fun requesterNameBadge(name: String) = Avatar(name, null, 30.dp)

/**
 * Company logo at 30dp so it lines up with the person badges, built from name, domain and logo
 * URL.
 */
@Composable
internal fun companyBadge(company: TicketCompanyRef) = SupportCompanyLogo(company.name, company.domain, company.logoUrl, 30.dp)

// ── The Details card's values (priority, category and owner are menus that patch the ticket) ──

@Composable
internal fun RowScope.priorityValue(ticket: TicketRecord, model: TicketDetailModel) {
    // The anchor is the current priority's pill. Exactly the item whose value equals
    // ticket.priority is checked.
    GlassMenu(anchor = { TicketPriorityPill(ticket.priority) }) {
        TicketPriority.all.forEach { p ->
            item(p.label, checked = p.value == ticket.priority) {
                // The wire key and the local copy carry the same value, so the shown record
                // matches what was sent.
                model.patch(mapOf("priority" to p.value)) { it.copy(priority = p.value) }
            }
        }
    }
}

@Composable
internal fun RowScope.categoryValue(ticket: TicketRecord, model: TicketDetailModel) {
    // The anchor reads model.category, not ticket.categoryId, and shows "None" when the model
    // resolves no category.
    GlassMenu(anchor = {
        model.category?.let { SupportDotPill(it.color, it.name) } ?: SupportQuiet("None")
    }) {
        // "None" sends an explicit null for category_id to clear it, and is checked whenever the
        // ticket has no category.
        item("None", checked = ticket.categoryId == null) {
            model.patch(mapOf("category_id" to null)) { it.copy(categoryId = null) }
        }
        // Category items are checked by id against ticket.categoryId.
        model.categories.forEach { c ->
            item(c.optionLabel, checked = c.id == ticket.categoryId) {
                model.patch(mapOf("category_id" to c.id)) { it.copy(categoryId = c.id) }
            }
        }
    }
}

@Composable
internal fun RowScope.slaValue(ticket: TicketRecord, model: TicketDetailModel) {
    // Copied into a local so the null check below smart-casts.
    val sla = model.sla
    // With no SLA the cell shows a dash.
    if (sla == null) SupportQuiet("—") else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The optional hint sits before the coloured pill, in smaller secondary text.
        sla.hint?.let { Text(it, style = Type.sans(12.sp, color = Palette.secondary)) }
        SupportDotPill(sla.color, sla.label)
    }
}

@Composable
internal fun RowScope.ownerValue(ticket: TicketRecord, model: TicketDetailModel) {
    // The anchor shows model.owner's avatar and name, or "Unassigned" when the model has no owner.
    GlassMenu(anchor = {
        val owner = model.owner
        if (owner == null) SupportQuiet("Unassigned") else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Avatar(owner.display, owner.avatarUrl, 20.dp)
            Text(owner.display, style = Type.sans(14.sp, color = Palette.ink))
        }
    }) {
        // Clears the assignee by sending null for assignee_user_id.
        item("Unassigned", checked = ticket.assigneeUserId == null) {
            model.patch(mapOf("assignee_user_id" to null)) { it.copy(assigneeUserId = null) }
        }
        // One personItem per member, checked when its userId equals ticket.assigneeUserId.
        model.members.forEach { m ->
            personItem(m.display, m.avatarUrl, m.userId == ticket.assigneeUserId) {
                model.patch(mapOf("assignee_user_id" to m.userId)) { it.copy(assigneeUserId = m.userId) }
            }
        }
    }
}

/**
 * No menu here: the source is shown as its badge and label only.
 */
@Composable
internal fun RowScope.sourceValue(ticket: TicketRecord) = Row(
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp),
) {
    TicketSourceBadge(ticket.source, ticket.emailProvider, 18.dp)
    Text(TicketSource.label(ticket.source), style = Type.sans(14.sp, color = Palette.ink))
}
