package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** The automatic-task switches of the Tasks tab, each a column of the user's profiles row. */
internal val tasksSettingsRows = listOf(
    TasksRow("tasks_from_brief", "Tasks from your daily brief", "Brief to-dos become tasks and stay current.", true,
        "Brief to-dos will become tasks", "Brief to-dos won't become tasks"),
    TasksRow("tasks_from_calls", "Tasks from call notes", "Action items from meetings and calls become tasks.", true,
        "Call action items will become tasks", "Call action items won't become tasks"),
)

/** The Tasks tab: the automatic-task switches over the signed-in user's profile. */
@Composable
fun TasksSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val values = remember { mutableStateOf<Map<String, Boolean>?>(null) }
    val saving = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        SettingsSession.refresh()
        val p = SettingsSession.profile
        values.value = tasksSettingsRows.mapNotNull { r -> p[r.field].bool?.let { r.field to it } }.toMap()
    }
    SettingsPage("Tasks", anchor) {
        SettingsSection(anchor = "automatic-tasks") {
            AutomaticTasksCard(tasksSettingsRows, scope, values, saving)(this)
        }
    }
}
