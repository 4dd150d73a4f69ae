package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deleted workflows open their run history; the rest open in the builder. */
internal fun AppNav.openWorkflow(row: WorkflowRow) = open(if (row.deleted) "/workflows/${row.id}" else "/workflows/${row.id}/edit")

internal fun AppNav.editWorkflow(row: WorkflowRow) = open("/workflows/${row.id}/edit")

internal fun AppNav.openRunHistory(row: WorkflowRow) = open("/workflows/${row.id}")

/** Creates an untitled workflow on the server and opens it in the builder. */
internal fun createWorkflow(scope: CoroutineScope, nav: AppNav) {
    scope.launch {
        try {
            val id = J(Api.postJson("/api/workflows", mapOf("name" to "Untitled Workflow")))["id"].text.orEmpty()
            nav.open("/workflows/$id/edit")
        } catch (_: Exception) {
            Toasts.error("Failed to create workflow")
        }
    }
}

/** The workflow row and its runs, each kept when its own fetch fails. */
internal suspend fun loadWorkflowRuns(id: String, workflow: MutableState<JsonValue?>, runs: MutableState<List<JsonValue>?>) {
    runCatching { workflow.value = J(Db.from("workflows").select("*").eq("id", id).single().execute().json) }
    runCatching { runs.value = J(Api.getJson("/api/workflows/$id/runs")).array }
    if (runs.value == null) runs.value = emptyList()
}

@Composable
internal fun WorkflowsSearchHeader(model: WorkflowsModel, searching: MutableState<Boolean>) {
    SearchOrTitle("Workflows", searching.value, model.search, "Search workflows...") { model.search = it }
}

@Composable
internal fun WorkflowsLoadingRow() = ListSkeleton(rows = 4)

@Composable
internal fun WorkflowsEmptyAction(nav: AppNav, scope: CoroutineScope) {
    EmptyState(
        icon = Icon.navWorkflows,
        title = "No workflows yet",
        message = "Trigger tasks, emails, sequence enrollment, assignments and any platform action from form submissions and record changes.",
        action = {
            OatPill("Build with agent", Icon.sparkles) { nav.openAgent(WorkflowsModel.BUILD_PROMPT, context = "/workflows") }
            GlassCapsuleButton(title = "New workflow", tint = Palette.ink) { createWorkflow(scope, nav) }
        },
    )
}

/** Chips for the active filters, each removing its own filter. */
@Composable
internal fun WorkflowsListHeader(model: WorkflowsModel) {
    FilterChips(
        model.statuses.sorted().map { s -> "Status: ${WorkflowsModel.statusLabel(s)}" to { model.statuses = model.statuses - s } } +
            model.triggers.sorted().map { t -> "Trigger: ${WorkflowsModel.triggerLabels[t] ?: t}" to { model.triggers = model.triggers - t } },
    )
}

@Composable
internal fun WorkflowsNoMatches() {
    Text("No workflows match your search.", Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp),
        style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.5f)))
}
