package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonObject

/**
 * The company page's tabs, key to label, in the layout's order less its hidden tabs; the overview and the
 * [selected] tab always show.
 */
internal fun companyTabs(model: RecordDetailModel, selected: String): List<Pair<String, String>> {
    val defaults = listOf(
        RecordTab("overview", "Overview"), RecordTab("people", "People ${model.contacts.size}"),
        RecordTab("tasks", "Tasks"), RecordTab("documents", "Documents"), RecordTab("payments", "Payments"), RecordTab("tickets", "Tickets"),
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
    val scope = rememberCoroutineScope()
    @Composable
    fun Rows(rows: List<JsonObject>, empty: String, line: (JsonObject) -> String, onRow: ((JsonObject) -> Unit)? = null) {
        if (rows.isEmpty()) Text(empty, style = Type.secondary, modifier = Modifier.padding(12.dp))
        rows.forEach { row ->
            Text(line(row), style = Type.body, modifier = Modifier.fillMaxWidth().tap { onRow?.invoke(row) }.padding(vertical = 8.dp))
        }
    }
    Column {
        when (tab) {
            "people" -> Rows(model.contacts, "No people yet.", { listOfNotNull(text(it, "name") ?: "Unnamed", text(it, "job_title")).joinToString(" · ") }) {
                nav.open("/people/${it.id}")
            }
            "tasks" -> RecordTasksTab("company", model.id, "company")
            "documents" -> Rows(model.documents, "No documents yet.", { text(it, "title") ?: "Untitled" })
            "payments" -> Rows(model.payments, "No payments yet.", { listOfNotNull(text(it, "amount"), text(it, "currency"), text(it, "status")).joinToString(" ") })
            "tickets" -> Rows(model.tickets, "No tickets yet.", { listOfNotNull(text(it, "subject") ?: text(it, "title"), text(it, "status")).joinToString(" · ") })
            else -> {
                CompanyInfo(model, r, scope)
                if (model.contacts.isNotEmpty()) Text("See all ${model.contacts.size} people", style = Type.chip, modifier = Modifier.padding(top = 8.dp).tap { onTab("people") })
                Text("Create task", style = Type.chip, modifier = Modifier.padding(top = 8.dp).tap(onClick = onTask))
            }
        }
    }
}
