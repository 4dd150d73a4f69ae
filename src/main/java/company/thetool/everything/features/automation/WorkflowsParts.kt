/*
 * Connects the workflow screens to navigation and data. The AppNav extensions build page objects
 * and invoke them at once. createWorkflow posts a new workflow and then opens its editor, and
 * loadWorkflowRuns fills two states from two separate fetches. The remaining composables wrap
 * list-state content.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.data.Db
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deleted workflows open their run history; the rest open in the builder. */
internal fun AppNav.openWorkflow(row: WorkflowRow) = OpenWorkflowRow(this, row)()

internal fun AppNav.editWorkflow(row: WorkflowRow) = OpenWorkflowEditPage(this, row)()

internal fun AppNav.openRunHistory(row: WorkflowRow) = OpenWorkflowPage(this, row)()

/** Creates an untitled workflow on the server and opens it in the builder. */
internal fun createWorkflow(scope: CoroutineScope, nav: AppNav) {
    scope.launch {
        // Any exception, from the post or from opening the page, ends in the error toast instead.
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
    // Each fetch has its own runCatching, so a failure leaves that state as it was and the other
    // fetch still runs.
    runCatching { workflow.value = J(Db.from("workflows").select("*").eq("id", id).single().execute().json) }
    runCatching { runs.value = J(Api.getJson("/api/workflows/$id/runs")).array }
    // When the runs fetch fails and nothing was loaded before, runs is set to an empty list so
    // callers don't see null.
    if (runs.value == null) runs.value = emptyList()
}

/**
 * These wrappers build content from the model and state, then invoke it with this item scope.
 */
@Composable
internal fun LazyItemScope.WorkflowsSearchHeader(model: WorkflowsModel, searching: MutableState<Boolean>) = WorkflowsSearchBar(model, searching)(this)

@Composable
internal fun WorkflowsLoadingRow() = ListSkeleton(rows = 4)

@Composable
internal fun LazyItemScope.WorkflowsEmptyAction(nav: AppNav, scope: CoroutineScope) = WorkflowsEmptyState(nav, scope)(this)

/** Chips for the active filters, each removing its own filter. */
@Composable
internal fun LazyItemScope.WorkflowsListHeader(model: WorkflowsModel) = WorkflowsFilterChips(model)(this)

@Composable
internal fun WorkflowsNoMatches() {
    Text("No workflows match your search.", Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp),
        style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.5f)))
}
