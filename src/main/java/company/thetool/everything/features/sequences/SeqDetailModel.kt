/*
 * Holds the state of one sequence's detail screen as Compose state and turns the user's actions
 * into server calls. load fetches the detail and fills sequence, steps and enrollments. Derived
 * getters such as filtered, stats and stepCounts recompute from those lists on every read. Status,
 * name, icon, settings, pause and unenroll edits change local state first, then send the request,
 * restoring the earlier value if the call throws. Bulk, move and executeTasks wait for the server
 * and then call load to refresh everything.
 */
package company.thetool.everything.features.sequences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.automation.J
import company.thetool.everything.features.automation.with
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * id is passed to the SeqService calls for this sequence. scope launches every request except the
 * unenroll removal, which runs on AppSession.scope.
 */
class SeqDetailModel(
    val id: String,
    private val scope: CoroutineScope,
) {
    /**
     * The last successful load. load checks it to decide whether a failure is shown, and rename
     * edits it together with sequence.
     */
    var detail by mutableStateOf<SeqService.Detail?>(null)
        private set
    var failure by mutableStateOf<String?>(null)
        private set
    /**
     * Kept apart from detail.sequence so edits can change what is shown before the server answers.
     */
    var sequence by mutableStateOf<SeqSequence?>(null)
    var enrollments by mutableStateOf<List<SeqEnrollment>>(emptyList())
    var steps by mutableStateOf<List<SeqStep>>(emptyList())
    /** The sequence's counts (`/api/sequences/<id>/metrics`); null until they load. */
    var metrics by mutableStateOf<J?>(null)
    /**
     * Free text that filtered lowercases and splits on whitespace; a blank value applies no text
     * filter.
     */
    var search by mutableStateOf("")

    // People filters (empty = all): lifecycle buckets, intent categories,
    // and an "away until" flag (null = either).
    var buckets by mutableStateOf<Set<SeqStates.Bucket>>(emptySet())
    var intents by mutableStateOf<Set<String>>(emptySet())
    var awayOnly by mutableStateOf<Boolean?>(null)

    // The step picked as a filter: null = no step,
    // "__finished" = finished people, anything else = a step id.
    var selectedStep by mutableStateOf<String?>(null)

    // People multi-select: enrolment ids, used by the bulk actions.
    var selection by mutableStateOf<Set<String>>(emptySet())

    /**
     * False while sequence is still null.
     */
    val isEngagement: Boolean get() = sequence?.kind == "linkedin_engagement"

    /**
     * A failed refresh after a good load keeps the old data and sets no failure; only a first load
     * that fails shows the message.
     */
    suspend fun load() {
        try {
            val d = SeqService.detail(id)
            detail = d
            sequence = d.sequence
            steps = d.steps
            enrollments = d.enrollments
            failure = null
            // Fetched after the detail; a throw or a null result keeps the previous metrics
            // instead of clearing them.
            metrics = runCatching { SeqService.metrics(id) }.getOrNull() ?: metrics
        } catch (e: Exception) {
            if (detail == null) {
                failure = seqMessage(e, "This sequence could not be found.")
            }
        }
    }

    /**
     * Each call starts its own coroutine, so overlapping reloads can run at once and the last to
     * finish sets the state.
     */
    fun reload() {
        scope.launch { load() }
    }

    // Every step's number in the flow.
    val touchpoints: Map<String, Int> get() = SeqTree.numbers(steps)

    /**
     * Total counts every enrollment, and each enrollment is also counted under its own bucket: two
     * in A and one in B give Total=3, A=2, B=1. Buckets with nobody are absent, not 0.
     */
    fun stats(): Map<SeqStates.Bucket, Int> {
        val out = HashMap<SeqStates.Bucket, Int>()
        out[SeqStates.Bucket.Total] = enrollments.size
        for (e in enrollments) {
            val b = SeqStates.bucket(e)
            out[b] = (out[b] ?: 0) + 1
        }
        return out
    }

    // Counts of unfinished people per step, and the finished total.
    val stepCounts: Pair<Map<String, Int>, Int>
        get() {
            // Completed and unenrolled people count only toward finished. An unfinished person
            // with no current step is counted nowhere, so the step counts plus finished can be
            // less than the total.
            val byStep = HashMap<String, Int>()
            var finished = 0
            for (e in enrollments) {
                if (e.status == "completed" || e.status == "unenrolled") {
                    finished++
                    continue
                }
                e.currentStep?.id?.let { sid -> byStep[sid] = (byStep[sid] ?: 0) + 1 }
            }
            return byStep to finished
        }

    val filtered: List<SeqEnrollment>
        get() {
            // Filters apply in turn and all must pass: step, buckets, intents, away flag, then
            // search text.
            val sid = selectedStep
            var base = when {
                sid == "__finished" -> enrollments.filter {
                    it.status == "completed" || it.status == "unenrolled"
                }
                sid != null -> enrollments.filter { it.currentStep?.id == sid }
                else -> enrollments
            }
            if (buckets.isNotEmpty()) {
                base = base.filter { SeqStates.bucket(it) in buckets }
            }
            if (intents.isNotEmpty()) {
                // A missing reply intent is treated as an empty string, so such people pass only
                // when "" is among the chosen intents.
                base = base.filter { (it.replyIntent ?: "") in intents }
            }
            // true keeps only people with an away-until date, false only people without one.
            awayOnly?.let { want ->
                base = base.filter { (SeqStates.awayUntil(it) != null) == want }
            }
            // "  Ana Smith" splits into "", "ana" and "smith"; the empty token from the leading
            // space is dropped.
            val tokens = search.lowercase().split("\\s+".toRegex()).filter { it.isNotEmpty() }
            if (tokens.isNotEmpty()) {
                base = base.filter { SeqStates.matches(it, tokens) }
            }
            return base
        }

    val hasPeopleFilters: Boolean
        get() = buckets.isNotEmpty() || intents.isNotEmpty() || awayOnly != null

    // "Step 3: Message" style label for a person's current step.
    fun currentStepLabel(e: SeqEnrollment): String? {
        // Falls back to the bare step label when the step has no number in touchpoints.
        val cs = e.currentStep ?: return null
        val base = SeqSteps.label(cs.stepType)
        return touchpoints[cs.id]?.let { "Step $it: $base" } ?: base
    }

    /**
     * Returns null when the chosen step id is no longer among steps. A numbered step gives only
     * "Step N", without its type.
     */
    val selectedStepLabel: String?
        get() {
            val sid = selectedStep ?: return null
            if (sid == "__finished") return "Finished"
            val s = steps.firstOrNull { it.id == sid } ?: return null
            touchpoints[s.id]?.let { return "Step $it" }
            return SeqSteps.label(s.stepType)
        }

    // Why the failed people failed: the most common cause plus the count.
    // Null when nobody failed.
    val failureSummary: Pair<Int, String>?
        get() {
            // The pair is the number of failed people and the key that PausedReasonGrouping counts
            // most often. With 5 failed, 3 under X and 2 under Y, it gives (5, X); maxBy keeps the
            // first key on a tie.
            val failed = enrollments.filter { it.status == "failed" }
            if (failed.isEmpty()) return null
            val why = PausedReasonGrouping(failed)
                .eachCount()
                .maxBy { it.value }
            return failed.size to why.key
        }

    // True when any automated LinkedIn step runs automatically.
    val hasAutomatedLinkedIn: Boolean
        get() = steps.any { it.stepType in SeqSteps.linkedInAutomated && it.executionMode == "automatic" }

    /**
     * Any status other than "active", not just "paused", switches to "active".
     */
    fun toggleStatus() {
        val cur = sequence ?: return
        val next = if (cur.status == "active") "paused" else "active"
        sequence = cur.copy(status = next)
        Haptic.success()
        scope.launch {
            try {
                SeqService.patch(id, mapOf("status" to next))
                SeqToasts.show("Sequence $next")
                // Engagement sequences re-read their state from the server.
                if (isEngagement) load()
            } catch (e: Exception) {
                // Puts the old status back into whatever sequence holds now, keeping any other
                // fields changed since.
                sequence = sequence?.copy(status = cur.status)
                SeqToasts.error(e, "Failed to update sequence")
            }
        }
    }

    /**
     * The saved name comes from detail, not sequence, so it is the last name accepted. A blank
     * entry puts it back in sequence without a request, and an unchanged name does nothing.
     */
    fun rename(name: String) {
        val n = name.trim()
        val cur = detail ?: return
        val original = cur.sequence?.name ?: return
        if (n.isEmpty()) {
            sequence = sequence?.copy(name = original)
            return
        }
        if (n == original) return
        sequence = sequence?.copy(name = n)
        // detail is updated too, so the next rename compares against the new name.
        detail = cur.copy(sequence = cur.sequence?.copy(name = n))
        scope.launch {
            try {
                SeqService.patch(id, mapOf("name" to n))
            } catch (e: Exception) {
                sequence = sequence?.copy(name = original)
                // Both copies roll back, so sequence and detail agree on the saved name again.
                detail = detail?.let { it.copy(sequence = it.sequence?.copy(name = original)) }
                SeqToasts.error(e, "Failed to rename")
            }
        }
    }

    /**
     * All three keys are sent together, null values included.
     */
    fun setIcon(url: String?, key: String?, color: String?) {
        val cur = sequence ?: return
        sequence = cur.copy(iconUrl = url, iconKey = key, iconColor = color)
        Haptic.success()
        scope.launch {
            try {
                SeqService.patch(
                    id,
                    mapOf("icon_url" to url, "icon_key" to key, "icon_color" to color),
                )
            } catch (e: Exception) {
                // Rolls back only the icon fields, leaving other fields edited meanwhile.
                sequence = sequence?.copy(iconUrl = cur.iconUrl, iconKey = cur.iconKey, iconColor = cur.iconColor)
                SeqToasts.show("Failed to save icon", error = true)
            }
        }
    }

    // --- Settings writes ---

    // Each settings write waits for the previous one, so saves are applied
    // in the order they were made.
    private var settingsChain: Job? = null

    /**
     * A non-null, non-JsonNull value sets its key, and null or JsonNull removes it: settings
     * {a:1,b:2} with patch {a:3,b:null} become {a:3}. Nothing happens while sequence or its
     * settings are null.
     */
    fun updateSettings(patch: Map<String, JsonElement?>) {
        val cur = sequence ?: return
        var settings = cur.settings ?: return
        for ((k, v) in patch) {
            settings = if (v != null && v !is JsonNull) {
                settings.with(k, v)
            } else {
                JsonObject(settings.minus(k))
            }
        }
        val applied = settings
        sequence = cur.copy(settings = applied)
        // The current job is read before it is replaced, so the new save is handed the one before
        // it, along with the new and the pre-edit settings.
        val prior = settingsChain
        settingsChain = scope.launch { saveSettings(prior, applied, cur.settings) }
    }

    /**
     * Returns the Job so callers can wait for it. open runs only when the server returns a
     * non-empty id.
     */
    fun clone(open: (String) -> Unit): Job {
        return scope.launch {
            try {
                val newId = SeqService.clone(id)
                SeqToasts.show("Sequence cloned")
                if (newId.isNotEmpty()) open(newId)
            } catch (e: Exception) {
                SeqToasts.error(e, "Failed to clone sequence")
            }
        }
    }

    /**
     * Suspends and reports success as a Boolean instead of launching, so the caller decides what
     * happens next. It changes no local state.
     */
    suspend fun delete(): Boolean {
        return try {
            SeqService.delete(id)
            Haptic.success()
            true
        } catch (e: Exception) {
            SeqToasts.error(e, "Failed to delete sequence")
            false
        }
    }

    // --- People ---

    internal fun patchRow(eid: String, change: (SeqEnrollment) -> SeqEnrollment) {
        // Builds a new list so Compose sees a new value. Every row with that id changes, and an
        // unknown id leaves the list as it was.
        enrollments = enrollments.map { if (it.id == eid) change(it) else it }
    }

    fun setPaused(e: SeqEnrollment, paused: Boolean) {
        // Any status other than "paused" is set here as "active".
        patchRow(e.id) { it.copy(status = if (paused) "paused" else "active") }
        Haptic.success()
        scope.launch {
            try {
                SeqService.enrollmentAction(
                    id,
                    e.id,
                    mapOf("action" to if (paused) "pause" else "resume"),
                )
                SeqToasts.show(if (paused) "Paused" else "Resumed")
            } catch (err: Exception) {
                // Restores the row to e as it was passed in, overwriting any change made to that
                // row since.
                patchRow(e.id) { e }
                SeqToasts.error(err, if (paused) "Failed to pause" else "Failed to resume")
            }
        }
    }

    // Removes a person from the sequence; the toast's undo restores the row locally.
    fun unenroll(e: SeqEnrollment, optedOut: Boolean) {
        // Captured before the row changes so that undo can restore both values.
        val (prior, priorReason) = e.status to e.pausedReason
        patchRow(e.id) {
            it.copy(
                status = "unenrolled",
                pausedReason = if (optedOut) "Opted out: asked us to stop" else it.pausedReason,
            )
        }
        Haptic.warning()
        // The toast's undo sets this flag; finishUnenroll reads it once its wait is over and sends
        // the removal only if undo was not pressed.
        val undone = Ref.BooleanRef()
        SeqToasts.show(
            message = if (optedOut) "Marked opted out" else "Person removed",
            undo = {
                undone.element = true
                patchRow(e.id) { it.copy(status = prior, pausedReason = priorReason) }
            },
        )
        // The app's scope, not the page's, so a removal left at once (page gone within the wait) is still sent.
        AppSession.scope.launch { finishUnenroll(undone, e, optedOut, prior to priorReason.orEmpty()) }
    }

    /**
     * Changes the row only after the server accepts. The status falls back to "active" when the
     * response lacks it, while paused_reason is copied as given.
     */
    fun approve(e: SeqEnrollment): Job {
        return scope.launch {
            try {
                val u = SeqService.enrollmentAction(
                    id,
                    e.id,
                    mapOf("action" to "approve_review"),
                )
                patchRow(e.id) {
                    it.copy(
                        status = u["status"].text ?: "active",
                        pausedReason = u["paused_reason"].text,
                    )
                }
                Haptic.success()
                SeqToasts.show("Approved - back in the sequence")
            } catch (err: Exception) {
                SeqToasts.error(err, "Could not approve")
            }
        }
    }

    // Runs the person's current step now; the response says whether it was
    // queued, turned into a task or deferred.
    fun sendNow(e: SeqEnrollment) {
        SeqToasts.show("Sending now...")
        scope.launch {
            try {
                val r = SeqService.enrollmentAction(
                    id,
                    e.id,
                    mapOf("action" to "send_now"),
                )
                val message = r["message"].text
                val outcome = r["outcome"].text
                // An outcome not listed shows "Sent" and ignores any message.
                SeqToasts.show(
                    when (outcome) {
                        "queued" -> message ?: "Queued for immediate delivery"
                        "task_created" -> message ?: "Task created"
                        "deferred" -> message ?: "Deferred by send limits"
                        else -> "Sent"
                    },
                )
                // The row changes only when the response carries a non-null enrollment.
                // nextExecuteAt takes the response value even when it is missing.
                val row = r["enrollment"]
                if (!row.isNull) {
                    patchRow(e.id) {
                        it.copy(
                            status = row["status"].text ?: it.status,
                            nextExecuteAt = row["next_execute_at"].text,
                        )
                    }
                }
                Haptic.success()
            } catch (err: Exception) {
                SeqToasts.error(err, "Send failed")
            }
        }
    }

    /**
     * The row becomes active with the new time only after the server accepts it.
     */
    fun reschedule(e: SeqEnrollment, date: Instant) {
        val iso = SeqDate.iso(date)
        scope.launch {
            try {
                SeqService.enrollmentAction(
                    id,
                    e.id,
                    mapOf("action" to "reschedule", "next_execute_at" to iso),
                )
                patchRow(e.id) { it.copy(status = "active", nextExecuteAt = iso) }
                Haptic.success()
                SeqToasts.show("Rescheduled")
            } catch (err: Exception) {
                SeqToasts.error(err, "Reschedule failed")
            }
        }
    }

    /**
     * Null ids means every failed person. Locally, listed ids flip only if their rows are failed.
     * Without ids, failed rows whose reason says a message may have gone out stay failed: "Email
     * may have been sent" stays failed unless its id was listed.
     */
    fun retryFailed(ids: List<String>? = null) {
        SeqToasts.show("Retrying...")
        scope.launch {
            try {
                val r = SeqService.retryFailed(id, ids)
                val selected = ids?.toSet()
                // Rows flip to active right away.
                val nowIso = SeqDate.iso(Instant.now())
                enrollments = enrollments.map { row ->
                    if (row.status != "failed") return@map row
                    val maySend = (row.pausedReason ?: "").lowercase().let {
                        "may have been sent" in it || "may have gone out" in it ||
                            "didn't confirm this email was sent" in it
                    }
                    val inScope = if (selected != null) row.id in selected else !maySend
                    if (inScope) row.copy(status = "active", nextExecuteAt = nowIso, pausedReason = null) else row
                }
                val retried = r["retried"].int
                val skipped = r["skipped_unconfirmed"].int
                // With retried=3 and skipped=2 the toast reads "Retrying 3 people. 2 may already
                // have been messaged; check and retry them one by one".
                var message = if (retried == 1) "Retrying 1 person" else "Retrying $retried people"
                if (skipped > 0) {
                    message += ". $skipped may already have been messaged; " +
                        "check and retry them one by one"
                }
                Haptic.success()
                SeqToasts.show(message)
            } catch (err: Exception) {
                SeqToasts.error(err, "Retry failed")
            }
        }
    }

    // --- Bulk ---

    fun bulk(action: String) {
        // Uses the selection as it is at call time and does nothing when it is empty. Success
        // clears the selection and reloads, since many rows may have changed.
        val ids = selection.toList()
        if (ids.isEmpty()) return
        scope.launch {
            try {
                val n = SeqService.bulk(id, ids, action)
                val verb = when (action) {
                    "pause" -> "Paused"
                    "resume" -> "Resumed"
                    "unenroll" -> "Removed"
                    "opt_out" -> "Marked opted out"
                    else -> "Resumed"
                }
                SeqToasts.show("$verb $n ${if (n == 1) "person" else "people"}")
                Haptic.success()
                selection = emptySet()
                load()
            } catch (e: Exception) {
                // "unenroll" reads "Failed to remove people"; other actions use their own text,
                // such as "Failed to pause people".
                val what = when (action) {
                    "unenroll" -> "remove"
                    "opt_out" -> "mark"
                    else -> action
                }
                SeqToasts.error(e, "Failed to $what people")
            }
        }
    }

    /**
     * Sends the current selection to the given step, then clears it and reloads. An empty
     * selection sends nothing.
     */
    fun move(stepId: String) {
        val ids = selection.toList()
        if (ids.isEmpty()) return
        scope.launch {
            try {
                val n = SeqService.move(id, ids, stepId)
                SeqToasts.show("Moved $n ${if (n == 1) "person" else "people"}")
                Haptic.success()
                selection = emptySet()
                load()
            } catch (e: Exception) {
                SeqToasts.error(e, "Failed to move people")
            }
        }
    }

    /**
     * Selected ids with no matching row are ignored, and it is false when none match.
     */
    val allSelectedPaused: Boolean
        get() {
            val selected = enrollments.filter { it.id in selection }
            return selected.isNotEmpty() && selected.all { it.status == "paused" }
        }

    /**
     * Only failed rows that are also selected, in list order, for passing to retryFailed.
     */
    val selectedFailedIds: List<String>
        get() = enrollments.filter { it.status == "failed" && it.id in selection }.map { it.id }

    // --- Execute now ---

    // Starts the tasks for the given contacts in the background.
    fun executeTasks(contactIds: List<String>, clearSelection: Boolean = false, open: (String) -> Unit) {
        // A result other than "success" is shown as the toast text itself. open gets the first
        // contact only on "success", and load runs after any call that did not throw. The
        // selection is cleared only when asked and the call returned.
        if (contactIds.isEmpty()) return
        Haptic.light()
        scope.launch {
            try {
                val result = SeqService.executeTasks(contactIds)
                if (clearSelection) selection = emptySet()
                SeqToasts.show(if (result == "success") "Executing task" else result)
                if (result == "success") open(contactIds.first())
                load()
            } catch (e: Exception) {
                SeqToasts.error(e, "Execute failed")
            }
        }
    }
}
