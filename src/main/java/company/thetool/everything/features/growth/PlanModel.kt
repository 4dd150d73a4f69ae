/*
 * Holds one plan's data as Compose state and keeps it in step with the plan API. load fetches the
 * plan row, stages, steps, tasks and access tokens concurrently, then the owning company by the
 * plan's company_id, and sets loaded last. Each edit method swaps in the new state first, then
 * launches a coroutine on the given scope for the HTTP call, and on an exception puts back the
 * value it captured beforehand; most of them also show an error toast. Adding steps or stages, and
 * deleting them, call load again after the server succeeds, and apply routes inline edits into
 * these same paths.
 */
package company.thetool.everything.features.growth

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.features.settings.copyToClipboard
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

// The per-screen model each plan surface uses: a plan row with its
// stages → steps → tasks, the owning company and the portal share token.
// Edits are applied optimistically and rolled back when the server call fails.

/** The plan loaded off the network. */
class PlanModel(val id: String, private val scope: CoroutineScope) {
    var plan by mutableStateOf<SJ?>(null); private set
    var company by mutableStateOf<SJ?>(null); private set
    var stages by mutableStateOf<List<SJ>>(emptyList()); internal set
    var steps by mutableStateOf<List<SJ>>(emptyList()); private set
    var tasks by mutableStateOf<List<SJ>>(emptyList()); private set
    var token by mutableStateOf<String?>(null); private set
    var loaded by mutableStateOf(false); private set

    suspend fun load() {
        coroutineScope {
            // All five queries run in parallel.
            val p = async { loadPlanRow(this@PlanModel) }
            // Stages, steps and tasks come back in sort order, so lists keep display order.
            val s = async { loadStages(this@PlanModel) }
            val st = async { loadSteps(this@PlanModel) }
            val tk = async { loadTasks(this@PlanModel) }
            val tokq = async { loadAccessTokens(this@PlanModel) }

            // The awaits run in a fixed order, but the queries are already running together, so
            // the total wait is set by the slowest query rather than by all five added up.
            plan = p.await().firstOrNull()
            stages = s.await()
            steps = st.await()
            tasks = tk.await()
            // Only the first access-token row is used; with none, token stays null, and share then
            // mints a new one.
            token = tokq.await().firstOrNull()?.get("token")?.text

            // Copied to a local because plan is a delegated property, so Kotlin cannot smart-cast
            // it after the null check.
            val pl = plan
            val cid = pl?.get("company_id")?.text
            // loaded is set on this early path too, so the screen can stop waiting even when the
            // plan row or its company_id is missing; if any query throws, loaded is never set.
            if (pl == null || cid == null) {
                loaded = true
                return@coroutineScope
            }

            // Runs only after the plan is known, since the company id comes from the plan row.
            company = rows(
                Db.from("companies").select("id, name, domain, logo_url")
                    .eq("id", cid)
                    .limit(1)
            ).firstOrNull()
            loaded = true
        }
    }

    /** Patch the plan row with optimistic UI. */
    fun patchPlan(fields: Map<String, Any?>) {
        // Does nothing before load has produced a plan row, so there is no server call either.
        val old = plan ?: return
        var next = old
        // Each field is applied in turn onto next, while old stays as it was for the rollback
        // below.
        for ((key, value) in fields) next = next.with(key, value)
        plan = next
        scope.launch {
            try {
                SettingsHTTP.patch("/api/plans/$id", fields)
            } catch (_: Exception) {
                plan = old; GrowthToasts.show("Failed to update plan", true)
            }
        }
    }

    /** Patch one step's fields with optimistic UI. */
    fun patchStep(stepId: String, fields: Map<String, Any?>) {
        // The list as it was before this edit; it is restored whole if the patch fails.
        val olds = steps
        steps = steps.replacing(stepId, fields)
        scope.launch {
            try {
                SettingsHTTP.patch("/api/plans/$id/steps/$stepId", fields)
            } catch (_: Exception) {
                steps = olds; GrowthToasts.show("Failed to update step", true)
            }
        }
    }

    /** Flip a task's done state. Immediate. */
    fun toggleTask(t: SJ) {
        val tid = t["id"].text ?: return
        // Done-ness comes from completed_at, not from status.
        val done = t["completed_at"].isNull.not()
        val olds = tasks
        Haptic.selection()
        tasks = tasks.replacing(
            tid,
            mapOf(
                "status" to if (done) "todo" else "done",
                "completed_at" to if (done) null else Instant.now().toString(),
            )
        )
        scope.launch {
            try {
                SettingsHTTP.patch("/api/plans/$id/tasks/$tid", mapOf("status" to if (done) "todo" else "done"))
            } catch (_: Exception) {
                tasks = olds; GrowthToasts.show("Failed to update task", true)
            }
        }
    }

    /** Add a task; the created row comes back from the server and is appended. */
    suspend fun addTask(title: String?, stage: String?, step: String?) {
        // Not optimistic: it runs in the caller's coroutine, and the list changes only after the
        // server answers.
        try {
            val resp = SettingsHTTP.post(
                "/api/plans/$id/tasks",
                mapOf("title" to title, "stage_id" to stage, "step_id" to step)
            )
            val row = resp["task"]
            // If the response has no object under task, nothing is appended and no toast is shown.
            if (row.isObject) tasks = tasks + row
        } catch (_: Exception) {
            GrowthToasts.show("Failed to add task", true)
        }
    }

    /**
     * Removes the task locally before the request; a failure restores the list without a toast.
     */
    fun deleteTask(tid: String) {
        val olds = tasks
        tasks = tasks.filterNot { it["id"].str == tid }
        scope.launch {
            try {
                SettingsHTTP.delete("/api/plans/$id/tasks/$tid")
            } catch (_: Exception) {
                tasks = olds
            }
        }
    }

    fun deleteStep(sid: String) {
        val olds = steps
        steps = steps.filterNot { it["id"].str == sid }
        scope.launch {
            try {
                SettingsHTTP.delete("/api/plans/$id/steps/$sid")
                // After a successful delete, everything is reloaded so all lists match the server.
                load()
            } catch (_: Exception) {
                steps = olds; GrowthToasts.show("Failed to delete step", true)
            }
        }
    }

    fun deleteStage(sid: String) {
        val olds = stages
        stages = stages.filterNot { it["id"].str == sid }
        scope.launch {
            try {
                SettingsHTTP.delete("/api/plans/$id/stages/$sid")
                // Same pattern as deleteStep: remove locally, delete on the server, then reload.
                load()
            } catch (_: Exception) {
                stages = olds; GrowthToasts.show("Failed to delete stage", true)
            }
        }
    }

    // -- Inline editing ----------------------------------------------------------

    /** What is being edited inline. */
    sealed interface Edit {
        data object Title : Edit
        data object Description : Edit
        /**
         * Names the stage whose title is being renamed.
         */
        data class StageTitle(val sid: String) : Edit
        /**
         * Carries the stage the new step is created under, sent as stage_id.
         */
        data class NewStep(val sid: String) : Edit
        /**
         * Either id may be null; both are passed as they are to addTask.
         */
        data class NewTask(val stage: String?, val step: String?) : Edit
        data object NewStage : Edit
    }

    /** Commit an inline edit — patch the plan, or add the task/step/stage the
     * composer named. */
    fun apply(e: Edit, value: String) {
        // Trimmed once for every branch, so "  Launch " is stored as "Launch".
        val v = value.trim()
        scope.launch {
            when (e) {
                Edit.Title -> patchPlan(mapOf("title" to v))
                // A blank description is sent as null rather than as an empty string.
                Edit.Description -> patchPlan(mapOf("description" to v.ifEmpty { null }))
                is Edit.StageTitle -> {
                    // Stage renames use the same optimistic pattern inline: swap the title, patch,
                    // and restore the list on failure.
                    val olds = stages
                    stages = stages.replacing(e.sid, mapOf("title" to v))
                    try {
                        SettingsHTTP.patch("/api/plans/$id/stages/${e.sid}", mapOf("title" to v))
                    } catch (_: Exception) {
                        stages = olds; GrowthToasts.show("Failed to update stage", true)
                    }
                }
                is Edit.NewTask -> if (v.isNotEmpty()) addTask(v, e.stage, e.step)
                is Edit.NewStep -> if (v.isNotEmpty()) {
                    try {
                        SettingsHTTP.post("/api/plans/$id/steps", mapOf("stage_id" to e.sid, "title" to v))
                        load()
                    } catch (_: Exception) {
                        GrowthToasts.show("Failed to add step", true)
                    }
                }
                // A new stage likewise shows up only through the reload after a successful post.
                Edit.NewStage -> if (v.isNotEmpty()) {
                    try {
                        SettingsHTTP.post("/api/plans/$id/stages", mapOf("title" to v))
                        load()
                    } catch (_: Exception) {
                        GrowthToasts.show("Failed to add stage", true)
                    }
                }
            }
        }
    }

    /**
     * Mint (or reuse) a portal token and copy the public portal URL.
     */
    fun share(context: Context) {
        scope.launch {
            try {
                // The token from load or from an earlier share is reused, so only the first share
                // posts.
                if (token == null) {
                    val resp = SettingsHTTP.post("/api/plans/$id/share", emptyMap())
                    // The new token is read from the nested token object in the response.
                    token = resp["token"]["token"].text
                }
                // A response without a token lands in the catch below and shows the failure toast.
                val tok = token ?: throw IllegalStateException()
                copyToClipboard(context, "https://plans.example/p/$tok")
                GrowthToasts.show("Portal link copied")
            } catch (_: Exception) {
                GrowthToasts.show("Couldn't make a share link", true)
            }
        }
    }

    /**
     * Capture this plan as a reusable template — POST /api/plan-templates
     * carrying from_plan_id, naming it after the plan.
     */
    fun saveAsTemplate() {
        scope.launch {
            try {
                // Falls back to "Template" when the plan is not loaded or has no title.
                val name = plan?.get("title")?.text ?: "Template"
                SettingsHTTP.post(
                    "/api/plan-templates",
                    mapOf("name" to name, "from_plan_id" to id)
                )
                GrowthToasts.show("Saved as a template")
            } catch (_: Exception) {
                GrowthToasts.show("Couldn't save the template", true)
            }
        }
    }
}
