package company.thetool.everything.features.deals

import company.thetool.everything.data.Db
import company.thetool.everything.features.records.RecordsService
import company.thetool.everything.features.records.dbl
import company.thetool.everything.features.records.id
import company.thetool.everything.features.records.text
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.JsonObject

/**
 * Summary of a deal's plan: its stages, task progress and the five most recently seen visitors.
 * Stages, tasks and visitors are fetched in parallel; each query that fails counts as empty.
 * Null when there's no plan.
 */
internal suspend fun CoroutineScope.planSummary(plan: JsonObject?): DealPlanSummary? {
    val plan = plan ?: return null

    // The plan's stages and tasks are the ones the plan page writes (plan_stages, plan_tasks).
    val stages = async { planStagesOrEmpty(plan) }
    // Tasks are fetched for the whole plan and matched to stages by stage_id below.
    val tasks = async { DealsService.safe { planTasks(plan) }.orEmpty() }
    val visitors = async {
        // Fails open: an error here leaves the visitor list empty.
        DealsService.safe {
            RecordsService.rows(
                Db.from("plan_visitors")
                    .select("name, email, last_seen_at, visit_count")
                    .eq("plan_id", plan.id)
                    .order("last_seen_at", false)
                    .limit(5)
            )
        }.orEmpty()
    }

    val stageRows = stages.await()
    // Both lists are needed before the current stage can be picked. The visitor query keeps
    // running and is awaited only while the result is built.
    val taskRows = tasks.await()

    // First stage with an incomplete task (else the last stage once everything's done).
    val current = stageRows.firstOrNull { s ->
        taskRows.any { it.text("stage_id") == s.id && it.text("completed_at") == null }
    } ?: stageRows.lastOrNull()

    // With no stages at all, currentStageTitle is null. completedCount counts only tasks whose
    // completed_at is set.
    return DealPlanSummary(
        id = plan.id,
        title = plan.text("title") ?: "Plan",
        status = plan.text("status"),
        currentStageTitle = current?.text("title"),
        taskTotal = taskRows.size,
        taskDone = taskRows.count { it.text("completed_at") != null },
        visitors = visitors.await().map {
            // The display name falls back to email, then to an empty string. visit_count is read
            // as a double and truncated, so 3.0 becomes 3; a missing count gives 0.
            Triple(
                it.text("name") ?: it.text("email") ?: "",
                it.text("last_seen_at"),
                it.dbl("visit_count")?.toInt() ?: 0,
            )
        },
    )
}
