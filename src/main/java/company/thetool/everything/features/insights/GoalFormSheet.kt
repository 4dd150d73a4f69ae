package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.launch

/** Whose goal it is: a person, a team or the whole workspace. */
private val goalFormScopes = listOf("user" to "Person", "team" to "Team", "workspace" to "Workspace")

/**
 * The goal sheet: a new goal ([request].goal null) or an edit of one. Name, metric, period, target, whose goal it
 * is (the signed-in user unless another scope is picked) and the sequence it counts, when there are sequences;
 * saving posts it to /api/goals (an edit patches /api/goals/{id}) and reloads the goals.
 */
@Composable
internal fun GoalFormSheet(request: GoalFormRequest, model: GoalsModel, onDismiss: () -> Unit) {
    val goal = request.goal
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(goal?.get("name")?.text.orEmpty()) }
    val metricKey = remember { mutableStateOf(goal?.get("metric_key")?.text.orEmpty()) }
    val period = remember { mutableStateOf(goal?.get("period")?.text ?: model.period) }
    val target = remember { mutableStateOf(goal?.get("target")?.double?.let { it.toBigDecimal().stripTrailingZeros().toPlainString() }.orEmpty()) }
    val scopeState = remember { mutableStateOf(goal?.get("scope")?.text ?: "user") }
    val scopeId = remember { mutableStateOf(goal?.get("scope_id")?.text.orEmpty()) }
    val sequenceId = remember { mutableStateOf(goal?.get("filters")?.get("sequence_id")?.text.orEmpty()) }
    // A goal kept by hand: its unit and where it stands now.
    val manualUnit = remember { mutableStateOf(goal?.get("unit")?.text ?: "count") }
    val manualValue = remember { mutableStateOf(goal?.get("manual_value")?.double?.let { it.toBigDecimal().stripTrailingZeros().toPlainString() }.orEmpty()) }
    val sequences = remember { mutableStateOf<List<J>>(emptyList()) }
    val tags = remember { mutableStateOf<List<J>>(emptyList()) }
    val saving = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { GoalFormSheetLoad(sequences, tags)(this) }
    val metric = model.metrics.firstOrNull { it["key"].text == metricKey.value }
    val manual = metricKey.value == "manual"
    val value = target.value.trim().toDoubleOrNull()
    val ready = metricKey.value.isNotEmpty() && value != null && value > 0 && !saving.value
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(if (goal == null) "New goal" else "Edit goal", style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            GoalTextField(name.value, { name.value = it }, placeholder = "Goal name")
            GoalFormSheetMetricContent(model, goal, metric, metricKey, period, name)
            GoalFormSheetPeriodContent(goal, model, period, metricKey, name)
            GoalFormSheetTargetContent(metric, target)
            if (manual) {
                GoalFormSheetUnitPicker(manualUnit)
                Text("Where it stands now", style = Type.sans(12.sp, color = Palette.secondary))
                GoalFormSheetValueField(manualValue)
            }
            ScopePicker(goalFormScopes, model, scopeState, scopeId)
            if (sequences.value.isNotEmpty()) SequencePicker(sequences, sequenceId)
            failure.value?.let { Text(it, style = Type.sans(12.sp, color = Palette.danger)) }
            Text(
                if (saving.value) "Saving…" else "Save goal",
                textAlign = TextAlign.Center,
                style = Type.sans(15.sp, FontWeight.SemiBold, if (ready) Palette.paper else Palette.secondary),
                modifier = Modifier.fillMaxWidth().clip(capsule).background(if (ready) Palette.ink else Palette.hairline)
                    .tap(enabled = ready) {
                        saving.value = true
                        failure.value = null
                        scope.launch {
                            try {
                                val body = mapOf(
                                    "name" to name.value.trim().ifEmpty { metric?.get("label")?.text ?: metricKey.value },
                                    "metric_key" to metricKey.value, "period" to period.value, "target" to value,
                                    "scope" to scopeState.value,
                                    "scope_id" to scopeId.value.ifEmpty { if (scopeState.value == "user") model.userId else null },
                                    "filters" to if (sequenceId.value.isEmpty()) emptyMap() else mapOf("sequence_id" to sequenceId.value),
                                ) + if (manual) mapOf("unit" to manualUnit.value, "manual_value" to (manualValue.value.trim().toDoubleOrNull() ?: 0.0)) else emptyMap()
                                val id = goal?.get("id")?.text
                                if (id != null) InsightService.patch("/api/goals/$id", body) else InsightService.post("/api/goals", body)
                                model.load(true)
                                onDismiss()
                            } catch (e: Exception) {
                                failure.value = e.message ?: "Couldn't save the goal"
                            } finally {
                                saving.value = false
                            }
                        }
                    }
                    .padding(vertical = 12.dp),
            )
        }
    }
}
