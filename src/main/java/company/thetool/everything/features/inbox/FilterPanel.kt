/*
 * Builds the feed's filter menu and a small round icon button. FilterPanel splits by tab. On the
 * inbox tab it edits state.email (unread flag, folder or label, saved views). On the other tabs it
 * edits state.awaiting and state.target. Every pick goes through a local helper that writes the
 * change and then calls onClose. Labels come from FolderCache and are refreshed when the panel
 * opens. Saved views are loaded on each open and changed through saveView and deleteView.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.GlassMenuSection
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PanelDivider

/** The mail folders every mailbox has, by their label ids. */
private val mailFolders = listOf("INBOX" to "Inbox", "STARRED" to "Starred", "SENT" to "Sent", "DRAFT" to "Drafts", "TRASH" to "Trash")

/**
 * The feed's filter panel. On the Email tab: unread only, the mailbox folders and the user's labels
 * (fetched once into [FolderCache]); on the other tabs: whose turn it is and the target pages. A pick
 * sets the feed's filter (the feed reloads on it) and closes the panel through [onClose].
 */
@Composable
internal fun FilterPanel(state: FeedState, tab: InboxTab, onClose: () -> Unit) {
    // Every filter pick runs through here, so the panel closes right after the change is written.
    // Deleting or saving a view skips this helper and leaves the panel open.
    fun apply(change: () -> Unit) {
        change()
        onClose()
    }
    Column(Modifier.verticalScroll(rememberScrollState())) {
        if (tab == InboxTab.Inbox) {
            // Seeded from FolderCache, so a reopened panel lists the last known labels at once,
            // before the fetch below returns.
            val labels = remember { mutableStateOf(FolderCache.labels) }
            LaunchedEffect(Unit) {
                // A failed fetch is ignored and keeps the seeded labels. A successful one also
                // refreshes the cache for the next open.
                runCatching { InboxService.labels() }.onSuccess { labels.value = it; FolderCache.labels = it }
            }
            // A snapshot of the filter taken at composition. Each row copies from it, so a pick
            // changes one field and keeps the others; for example, choosing Sent leaves unread as
            // it was.
            val email = state.email
            MenuRow("Unread only", checked = email.unread) { apply { state.email = email.copy(unread = !email.unread) } }
            PanelDivider()
            GlassMenuSection("Folders")
            mailFolders.forEach { (id, name) ->
                MenuRow(name, checked = email.label == id) { apply { state.email = email.copy(label = id) } }
            }
            // Keeps user labels only: ids matching a mailbox folder and nameless labels are
            // dropped. For example, fetched labels INBOX, an unnamed one and Clients leave just
            // Clients.
            val own = labels.value.filter { l -> mailFolders.none { it.first == l.id } && l.name.isNotEmpty() }
            if (own.isNotEmpty()) {
                GlassMenuSection("Labels")
                own.forEach { l -> MenuRow(l.name, checked = email.label == l.id) { apply { state.email = email.copy(label = l.id) } } }
            }
            // Saved views: named sets of these filters, applied with a tap, saved ([saveView]) or deleted ([deleteView]) here.
            val scope = rememberCoroutineScope()
            // Starts empty on every open and is filled by loadViews; saveView and deleteView
            // receive the same state.
            val views = remember { mutableStateOf(emptyList<JsonObject>()) }
            val viewName = remember { mutableStateOf("") }
            LaunchedEffect(Unit) { loadViews(views) }
            GlassMenuSection("Views")
            views.value.forEach { v ->
                val f = v.obj("filters")
                val name = v.str("name") ?: "View"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        MenuRow(name) {
                            // A view replaces label, unread and direction together. A missing
                            // label means INBOX and a missing direction means all. Unread is on
                            // only when its stored value reads "true".
                            apply { state.email = email.copy(label = f.str("label") ?: "INBOX", unread = f.str("unread") == "true", direction = f.str("direction") ?: "all") }
                        }
                    }
                    // The x deletes the view by its id and does nothing when the view has no id.
                    // The tap modifier sits outside the 12dp padding, so the padding widens the
                    // touch area.
                    IconView(Icon.x, 12.dp, tint = Palette.secondary, modifier = Modifier.tap { v.str("id")?.let { id -> scope.launch { deleteView(id, views) } } }
                        .semantics { contentDescription = "Delete $name" }.padding(12.dp))
                }
            }
            PlainField(viewName.value, { viewName.value = it }, placeholder = "Save as a view...", imeAction = ImeAction.Done,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp), onImeAction = {
                    val name = viewName.value.trim()
                    if (name.isNotEmpty()) scope.launch {
                        // Saves the current label, unread flag and direction under the trimmed
                        // name. A blank name saves nothing, and the field is cleared only after
                        // saveView returns.
                        saveView(name, mapOf("label" to email.label, "unread" to email.unread, "direction" to email.direction), views)
                        viewName.value = ""
                    }
                })
        } else {
            GlassMenuSection("Waiting")
            // Tapping the checked entry again sets it back to null, so each section holds at most
            // one choice.
            InboxAwaiting.entries.forEach { a ->
                MenuRow(a.label, checked = state.awaiting == a) { apply { state.awaiting = if (state.awaiting == a) null else a } }
            }
            GlassMenuSection("Targets")
            InboxTarget.entries.forEach { t ->
                MenuRow(t.label, checked = state.target == t) { apply { state.target = if (state.target == t) null else t } }
            }
            if (state.filterActive) {
                PanelDivider()
                // Also resets channelFilter, which no row in this panel sets. The row shows only
                // while some filter is active.
                MenuRow("Clear filters", icon = Icon.close) { apply { state.awaiting = null; state.target = null; state.channelFilter = null } }
            }
        }
    }
}

/** A round tool button: [icon] on a ground set by [style]; [label] is what it says to a screen reader. */
@Composable
internal fun ToolCircle(icon: Icon, label: String, style: ToolStyle) {
    val (ground, tint) = when (style) {
        ToolStyle.Plain -> Palette.hairline to Palette.ink
        ToolStyle.Soft -> Palette.accent.copy(alpha = 0.15f) to Palette.accent
        ToolStyle.Ink -> Palette.ink to Palette.ground
    }
    Box(Modifier.size(36.dp).clip(CircleShape).background(ground).semantics { contentDescription = label },
        contentAlignment = Alignment.Center) {
        IconView(icon, 16.dp, tint = tint)
    }
}
