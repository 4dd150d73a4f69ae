package company.thetool.everything.features.insights

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

/**
 * Saves a bundle's goals: each metric of [bundleMetrics] given a target in [targets] is updated when [existing]
 * holds a goal for it (PATCH /api/goals/{id}) and created otherwise (POST /api/goals), for the chosen scope,
 * source and period ([scope], [scopeId], [source] and [period] are read here, when the save runs). A [locked]
 * bundle keeps the existing goals' scope. Then the goals reload, [onSaved] names what was saved and the sheet
 * closes; a failure leaves the sheet open with its message.
 */
internal suspend fun saveBundle(
    bundleMetrics: List<J>,
    sourceLabel: String,
    existing: MutableMap<String, J>,
    model: GoalsModel,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    locked: Boolean,
    spec: GoalBundle.Spec,
    scope: MutableState<String>,
    scopeId: MutableState<String>,
    targets: MutableState<Map<String, String>>,
    source: MutableState<String>,
    period: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    if (saving.value) return
    saving.value = true
    try {
        var saved = 0
        bundleMetrics.forEach { metric ->
            val key = metric["key"].str
            val target = targets.value[key]?.trim()?.toDoubleOrNull() ?: return@forEach
            val goal = existing[key]?.get("goal")
            val body = buildMap<String, Any?> {
                put("metric", key)
                put("target", target)
                put("period", period.value)
                if (!locked || goal == null) {
                    put("scope", scope.value)
                    put("scope_id", scopeId.value.ifEmpty { null })
                }
                put("filters", if (source.value.isEmpty()) emptyMap<String, String>() else mapOf("source" to source.value))
            }
            val id = goal?.get("id")?.text
            goalBundleSaveStep {
                // A created goal is kept, so a retry after a later failure updates it instead of posting it again.
                if (id != null) InsightService.patch("/api/goals/$id", body)
                else { existing[key] = J.of(mapOf("goal" to InsightService.post("/api/goals", body).raw)) }
            }
            saved += 1
        }
        model.load(true)
        val where = if (sourceLabel.isNotEmpty()) " · $sourceLabel" else ""
        onSaved("${spec.title} goals saved ($saved)$where")
        onDismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        try {
            model.load(true)
        } catch (c: CancellationException) {
            throw c
        } catch (ignored: Exception) {
        }
        onSaved(e.message ?: "Couldn't save the goals")
    } finally {
        saving.value = false
    }
}
