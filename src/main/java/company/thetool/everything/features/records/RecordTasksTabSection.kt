package company.thetool.everything.features.records

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/** Active task rows shown inside the tab section of [RecordTasksTab]. */
private class RecordTasksTabSection(
    private val active: List<JsonObject>,
    private val doneStatuses: Set<String>,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val tasks: MutableState<List<JsonObject>?>,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // Renders one row per active task, in list order. An empty list renders nothing, and every row
    // gets the same doneStatuses and tasks state.
    active.forEach { t -> taskRow(t, doneStatuses, nav, scope, tasks) }
  }
}
