/*
 * Renders one support ticket's detail page. TicketDetailScreen builds a TicketDetailModel for the
 * id, loads the ticket and reads a stored tab name, then hands the page body to
 * TicketDetailPullRefreshContent. TicketHeader, TicketDetailsCard and TicketSummaryCard read a
 * TicketRecord and send edits through model.patch. Each patch call passes a map of the changed
 * fields plus a lambda that applies the same change to a copy of the record. Deleting goes through
 * a confirm alert, and the Summary card saves its draft when the field loses focus or the screen
 * is left.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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

import company.thetool.everything.EverythingApp
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.settings.SettingsAlert
import company.thetool.everything.nav.localNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.tap

/**
 * Ticket detail - a header with the editable subject and stage pill, and a
 * tabbed body with the Summary and Details cards on the overview tab.
 */
@Composable
fun TicketDetailScreen(id: String) {
    val nav = localNav.current
    // The model is rebuilt when the id changes. Its saves run in the app's scope, so one started as
    // the screen is left still lands.
    val model = remember(id) { TicketDetailModel(id, AppSession.scope) }
    // The tab name is read from preferences under "detail-tab:ticket". A read that throws, or a
    // missing value, falls back to "overview". The state is not keyed to the id, and the state
    // object itself is passed down at the pull-refresh content so that content can both read and
    // change the tab.
    val tabState = remember {
        mutableStateOf(runCatching { EverythingApp.prefs.getString("detail-tab:ticket", null) }.getOrNull() ?: "overview")
    }
    var tab by tabState
    var showDelete by remember { mutableStateOf(false) }

    // Keyed to the same id as the model, so a new id gets both a fresh model and a fresh load.
    LaunchedEffect(id) { model.loadTicket() }

    val ticket = model.ticket
    val tabs = model.tabs
    // Fall back to the overview when the stored tab is no longer offered.
    LaunchedEffect(tabs.map { it.first }) {
        // The effect is keyed to the list of offered tab ids, not to the current tab, so it only
        // re-checks when that list changes. It reads model.tabs at run time. For example, a stored
        // "activity" with tabs [overview, details] is reset to "overview".
        if (model.tabs.none { it.first == tab }) tab = "overview"
    }

    Page("Ticket", actions = listOf(
        PageBarAction(title = "Delete ticket", icon = Icon.trash,
            onTap = { showDelete = true }),
    )) { padding ->
        PullRefresh(
            refresh = { model.loadTicket() },
            topPadding = padding.calculateTopPadding(),
        ) {
            TicketDetailPullRefreshContent(padding, model.ticket, model, tabState)
        }
    }

    // onPrimary clears the flag before deleting, so the alert closes even though the screen is
    // then popped. The store takes a list, here holding just this id.
    SettingsAlert(
        showing = showDelete,
        title = "Delete this ticket?",
        primaryTitle = "Delete",
        onPrimary = {
            showDelete = false
            TicketsStore.delete(listOf(id))
            nav.back()
        },
        onDismiss = { showDelete = false },
    )
}

/** The editable subject + stage pill. */
@Composable
internal fun TicketHeader(model: TicketDetailModel, ticket: TicketRecord, modifier: Modifier) {
    var editing by remember { mutableStateOf(false) }
    // The subject draft is only seeded on tap at the title, so the alert always opens with the
    // ticket's current subject rather than an earlier unsaved edit.
    var subject by remember { mutableStateOf("") }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val company = ticket.company
        if (company != null) {
            SupportCompanyLogo(name = company.name, domain = company.domain, logoUrl = company.logoUrl, size = 56.dp)
        } else {
            // The fallback tile has the same 56dp size as the logo, so the header lays out the
            // same either way.
            Box(
                modifier = Modifier.size(56.dp).background(Palette.oat, ContinuousShape(17.dp)),
                contentAlignment = Alignment.Center,
            ) {
                IconView(
                    icon = when (ticket.source) { "chat" -> Icon.message; "email" -> Icon.mail; else -> Icon.edit },
                    size = 24.dp,
                    tint = Palette.ink.copy(alpha = 0.7f),
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = ticket.subject.ifEmpty { "Ticket subject…" },
                style = Type.sans(24.sp, FontWeight.Bold, Palette.ink),
                modifier = Modifier.tap(pressScale = 1f) {
                    subject = ticket.subject
                    editing = true
                },
            )
            // The stage pill doubles as the menu anchor - a tap picks the stage.
            GlassMenu(
                anchor = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TicketStagePill(model.stage, ticket.stage)
                        IconView(Icon.chevronDown, size = 11.dp, tint = Palette.secondary)
                    }
                },
            ) {
                for (stage in model.stages)
                    // Each stage becomes one item, and only the ticket's current stage is checked.
                    // A terminal stage that isn't current gets a "(closed)" suffix. Picking an
                    // item sends {"stage": value} and applies the same value to the record copy.
                    item(
                        if (stage.isTerminal && stage.value != ticket.stage)
                            "${stage.label} (closed)" else stage.label,
                        checked = stage.value == ticket.stage,
                    ) { model.patch(mapOf("stage" to stage.value)) { it.copy(stage = stage.value) } }
            }
        }
    }

    SettingsAlert(
        showing = editing,
        title = "Subject",
        destructive = false,
        field = "Ticket subject…" to { v: String -> subject = v },
        value = subject,
        primaryTitle = "Save",
        onPrimary = {
            editing = false
            val v = subject.trim()
            when {
                v.isEmpty() -> SupportToasts.show("Subject is required")
                v != ticket.subject ->
                    model.patch(mapOf("subject" to v)) { it.copy(subject = v) }
            }
        },
        onDismiss = { editing = false },
    )
}

/** The Details card: requester, company and the ticket's properties. */
@Composable
internal fun TicketDetailsCard(model: TicketDetailModel, ticket: TicketRecord) {
    val nav = localNav.current

    SupportSection("Details") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A linked requester gets a tappable line to its person page, with the email as
            // subtitle only when a name exists. Only when there is no linked requester does the
            // code fall back to requesterName, then requesterEmail. If both are null, no requester
            // line is shown.
            ticket.requester?.let { requester ->
                SupportEntityLine(
                    title = requester.display,
                    subtitle = if (requester.name != null) requester.email else null,
                    onTap = { nav.open("/people/${requester.id}") },
                ) { requesterBadge(requester) }
            } ?: (ticket.requesterName ?: ticket.requesterEmail)?.let { name ->
                SupportEntityLine(
                    title = name,
                    subtitle = if (ticket.requesterName != null) ticket.requesterEmail else null,
                ) { requesterNameBadge(name) }
            }
            ticket.company?.let { company ->
                SupportEntityLine(
                    title = company.name ?: "",
                    subtitle = company.domain,
                    onTap = { nav.open("/companies/${company.id}") },
                ) { companyBadge(company) }
            }

            // The rows appear in a fixed order. The ID row is added only when numberLabel is
            // present.
            Prop("Priority") { priorityValue(ticket, model) }
            Prop("Category") { categoryValue(ticket, model) }
            Prop("SLA") { slaValue(ticket, model) }
            Prop("Owner") { ownerValue(ticket, model) }
            Prop("Source") { sourceValue(ticket) }
            ticket.numberLabel?.let { label -> Prop("ID") { TicketPropValue(label) } }
            Prop("Created") { TicketPropCreatedAt(ticket) }
        }
    }
}

/** A label + trailing-edge value. */
@Composable
private fun Prop(label: String, content: @Composable RowScope.() -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 28.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, style = Type.sans(12.sp, color = Palette.secondary))
        Spacer(Modifier.weight(1f))
        content()
    }
}

/** The Summary card - an autosaving description. */
@Composable
internal fun TicketSummaryCard(model: TicketDetailModel, ticket: TicketRecord) {
    // Keyed to the ticket so a different record starts from its own description.
    var draft by remember(ticket.id) { mutableStateOf(ticket.description ?: "") }
    // Tracks whether the field has focus. It is shared by the reload effect, the blur save and the
    // dispose save.
    var focused by remember { mutableStateOf(false) }
    // Follow external reloads while the field isn't being typed in.
    LaunchedEffect(ticket.description) {
        // A reload that arrives while the user is typing does not overwrite the draft. It is
        // picked up on the next change of description once the field is unfocused.
        if (!focused) draft = ticket.description ?: ""
    }
    // Leaving the page while typing saves the draft, as leaving the field does.
    DisposableEffect(Unit) {
        onDispose {
            // The effect is keyed to Unit, so the ticket parameter seen here would be the one from
            // the first composition. The comparison reads model.ticket to get the current
            // description instead. A null description counts as "", so an empty draft over a null
            // description saves nothing.
            if (focused && draft != (model.ticket?.description ?: "")) {
                val value = draft
                // An empty draft is sent as null in both the patch map and the local copy.
                model.patch(mapOf("description" to value.ifEmpty { null })) { it.copy(description = value.ifEmpty { null }) }
            }
            // Cleared after the save check, so a later dispose does not repeat the save.
            focused = false
        }
    }
    SupportSection("Summary") {
        PlainField(
            value = draft,
            onValue = { draft = it },
            placeholder = "Add a short summary - what's the ask, what's been tried, what's next…",
            modifier = Modifier.fillMaxWidth(),
            style = Type.sans(14.sp),
            singleLine = false,
            minLines = 4,
            maxLines = 12,
            onFocusChanged = { now ->
                // Commit when leaving - compare against the ticket's current
                // description so an unchanged draft isn't saved.
                if (focused && !now && draft != (ticket.description ?: "")) {
                    // Saves only on a focus-to-blur change with an edited draft. For example,
                    // description null with draft "x" patches "x", while draft "" does not patch.
                    val value = draft
                    model.patch(
                        mapOf("description" to value.ifEmpty { null }),
                    ) { it.copy(description = value.ifEmpty { null }) }
                }
                focused = now
            },
        )
    }
}
