package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * The company page's tabs, key to label, in the layout's order less its hidden tabs; the overview and the
 * [selected] tab always show.
 */
internal fun companyTabs(model: RecordDetailModel, selected: String): List<Pair<String, String>> {
    val defaults = listOf(
        RecordTab("overview", "Overview"), RecordTab("people", "People ${model.contacts.size}"),
        RecordTab("tasks", "Tasks"), RecordTab("activity", "Activity"), RecordTab("documents", "Documents"), RecordTab("payments", "Payments"),
        RecordTab("tickets", "Tickets"),
    )
    return model.layout.tabs(defaults, setOf("overview", selected)).map { it.id to it.title }
}

/** The company's header: logo, name and domain, then a task action and a link to its people. */
@Composable
internal fun CompanyHeader(model: RecordDetailModel, r: JsonObject, onTask: () -> Unit, onTab: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CompanyTitle(r)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Create task", style = Type.chip, modifier = Modifier.tap(onClick = onTask))
            if (model.contacts.isNotEmpty()) Text("${model.contacts.size} people", style = Type.chip, modifier = Modifier.tap { onTab("people") })
        }
    }
}

/** The selected company tab's content; an unknown key shows the overview. */
@Composable
internal fun CompanyTabContent(model: RecordDetailModel, r: JsonObject, tab: String, onTask: () -> Unit, onTab: (String) -> Unit) {
    val nav = LocalNav.current
    // The app's scope, so a save started as the tab or the page is left still runs.
    val scope = AppSession.scope
    @Composable
    fun Rows(rows: List<JsonObject>, empty: String, line: (JsonObject) -> String, onRow: ((JsonObject) -> Unit)? = null) {
        if (rows.isEmpty()) Text(empty, style = Type.secondary, modifier = Modifier.padding(12.dp))
        rows.forEach { row ->
            Text(line(row), style = Type.body, modifier = Modifier.fillMaxWidth().tap { onRow?.invoke(row) }.padding(vertical = 8.dp))
        }
    }
    Column {
        when (tab) {
            "people" -> {
                if (model.contacts.isEmpty()) Text("No people yet.", style = Type.secondary, modifier = Modifier.padding(12.dp))
                model.contacts.forEach { person -> CompanyPersonRow(model, person) { RecordLinks.path("contact", person.id)?.let(nav::open) } }
            }
            "tasks" -> key(model.taskReloads) { RecordTasksTab("company", model.id, "company") }
            // A document opens on its contract page.
            "documents" -> Rows(model.documents, "No documents yet.", { text(it, "title") ?: "Untitled" }) { RecordLinks.path("document", it.id)?.let(nav::open) }
            "activity" -> CompanyActivity(model)
            // Each payment, newest first: its amount (Stripe's cents), when it was paid and its status.
            "payments" -> Rows(model.payments.sortedWith(RecordPaymentsDateComparator()), "No payments yet.", {
                listOfNotNull(
                    RecordFormat.money(it.raw("amount")?.toDoubleOrNull(), text(it, "currency"), cents = true),
                    recordPaymentsCardDate(it)?.let(RecordFormat::day),
                    text(it, "status")?.replaceFirstChar { c -> c.uppercase() },
                ).joinToString(" · ")
            })
            "tickets" -> Rows(model.tickets, "No tickets yet.", { listOfNotNull(text(it, "subject") ?: text(it, "title"), text(it, "status")).joinToString(" · ") })
            else -> {
                CompanyInfo(model, r, scope)
                if (model.contacts.isNotEmpty()) Text("See all ${model.contacts.size} people", style = Type.chip, modifier = Modifier.padding(top = 8.dp).tap { onTab("people") })
                Text("Create task", style = Type.chip, modifier = Modifier.padding(top = 8.dp).tap(onClick = onTask))
            }
        }
    }
}

/** The company's recent activity, with its people's, newest first. */
@Composable
private fun CompanyActivity(model: RecordDetailModel) {
    val ink = Palette.ink
    val muted = Palette.secondary
    var items by remember(model.id) { mutableStateOf<List<ActivityItem>?>(null) }
    LaunchedEffect(model.id, model.contacts) {
        items = coroutineScope { loadRecordActivity("company", model.id, model.contacts.map { it.id }, ink, muted) }
    }
    val list = items ?: return Loading()
    if (list.isEmpty()) Text("No activity yet.", style = Type.secondary, modifier = Modifier.padding(12.dp))
    list.forEach { item ->
        Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
            Text(listOfNotNull(item.actor, item.label).joinToString(" · "), style = Type.body)
            item.details.forEach { Text(it, style = Type.caption) }
            Text(RecordFormat.day(item.date), style = Type.caption)
        }
    }
}

/** A person at the company: name and title (a tap opens them), then their roles here, each removed from its menu,
 *  and a role typed in added. */
@Composable
private fun CompanyPersonRow(model: RecordDetailModel, person: JsonObject, onOpen: () -> Unit) {
    // The app's scope, so a role typed and left mid-edit (another tab, back) is still added.
    val scope = AppSession.scope
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(listOfNotNull(text(person, "name") ?: "Unnamed", text(person, "job_title")).joinToString(" · "), style = Type.body, modifier = Modifier.fillMaxWidth().tap(onClick = onOpen))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            model.roles.filter { text(it, "contact_id") == person.id }.forEach { role ->
                val menu = remember { mutableStateOf(false) }
                Box {
                    Text(text(role, "role").orEmpty(), style = Type.chip, modifier = Modifier.tap(onClick = openMenu(menu)))
                    AnchoredPanel(expanded = menu.value, onDismiss = closeMenu(menu), width = 200.dp) {
                        RemoveRoleMenuItem(scope, model, text(role, "role").orEmpty(), role, menu)
                    }
                }
            }
            RecordInlineText(null, "Add role...", Type.caption) { v -> if (v.isNotBlank()) scope.launch { addCompanyRole(model, v, person.id) } }
        }
    }
}
