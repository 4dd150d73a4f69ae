/*
 * Builds the workflows screen as one scrolling column whose items follow the model's state. A
 * search header always comes first. After it comes a loading row until the model is loaded, an
 * empty-state action when there are no rows, or a list header plus one card per visible workflow.
 * Each card's menu either navigates through nav or starts model work on the given scope.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The pull-to-refresh list content. */
@Composable
internal fun BoxScope.WorkflowsScreenPullRefreshContent(
    pad: PaddingValues,
    nav: AppNav,
    scope: CoroutineScope,
    model: WorkflowsModel,
    searching: MutableState<Boolean>,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = pad.calculateTopPadding(), bottom = pad.calculateBottomPadding() + 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { WorkflowsSearchHeader(model, searching) }
        if (!model.loaded) {
            item { WorkflowsLoadingRow() }
        } else if (model.rows.isEmpty()) {
            item { WorkflowsEmptyAction(nav, scope) }
        } else {
            item { WorkflowsListHeader(model) }
            // Rows exist but none pass the current filter, so the no-matches row sits under the
            // still-shown list header.
            if (model.visible.isEmpty()) item { WorkflowsNoMatches() }
            // Keying by id lets items keep their state when the filter changes; ids must be unique
            // here.
            items(model.visible, key = { it.id }) { w ->
                WorkflowCard(w, onClick = { nav.openWorkflow(w) }) {
                    RowMenu(contentDescription = "Workflow actions") {
                        // Deleted workflows get only restore and history, with no edit, toggle or
                        // delete.
                        if (w.deleted) {
                            item("Restore", icon = Icon.rotateCcw, onClick = RestoreWorkflowClick(scope, model, w))
                            item("Run history", icon = Icon.history) { nav.openRunHistory(w) }
                        } else {
                            item("Edit", icon = Icon.edit) { nav.editWorkflow(w) }
                            // Only a status of exactly "active" shows Pause; any other status
                            // shows Activate.
                            item(if (w.status == "active") "Pause" else "Activate", icon = if (w.status == "active") Icon.pause else Icon.play,
                                onClick = ToggleWorkflowClick(scope, model, w))
                            item("Run history", icon = Icon.history) { nav.openRunHistory(w) }
                            item("Delete", icon = Icon.trash, destructive = true) { scope.launch { model.delete(w.id) } }
                        }
                    }
                }
            }
        }
    }
}
