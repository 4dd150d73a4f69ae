package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Loading
import company.thetool.everything.ui.kit.Type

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

/**
 * A record's tasks tab: its open tasks (from `/api/tasks` for [entityType] and [entityId]), each a row that checks
 * it off or opens it. [taskEntity] names the record kind the tab stands for. Handed [given] tasks (which their
 * owner refreshes), it shows those instead of loading its own.
 */
@Composable
internal fun RecordTasksTab(entityType: String, entityId: String, taskEntity: String, given: List<JsonObject>? = null) {
  val nav = LocalNav.current
  val scope = rememberCoroutineScope()
  val tasks = remember(entityType, entityId, given) { mutableStateOf(given) }
  val failed = remember(entityType, entityId, given) { mutableStateOf(false) }
  LaunchedEffect(entityType, entityId) {
    if (given == null) runCatching { RecordsService.get("/api/tasks?entity_type=${RecordsService.enc(entityType)}&entity_id=${RecordsService.enc(entityId)}").asObjects() }
        .onSuccess { tasks.value = it }
        .onFailure { failed.value = true }
  }
  val doneStatuses = setOf("complete", "skipped")
  val all = tasks.value
  Column {
    if (all == null) {
      if (failed.value) Text("Couldn't load tasks for this $taskEntity.", style = Type.secondary) else Loading()
      return@Column
    }
    val active = all.filter { it.text("status") !in doneStatuses }
    if (active.isEmpty()) Text("No open tasks for this $taskEntity.", style = Type.secondary)
    with(RecordTasksTabSection(active, doneStatuses, nav, scope, tasks)) { invoke() }
  }
}
