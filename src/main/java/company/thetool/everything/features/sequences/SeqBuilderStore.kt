package company.thetool.everything.features.sequences

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.features.automation.jobj
import company.thetool.everything.features.automation.js
import company.thetool.everything.features.automation.plain
import company.thetool.everything.features.automation.with
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The live, editable copy of one sequence — name, settings, owner and the step
 * tree.
 */
@Stable
class SeqBuilderStore(val id: String, private val scope: CoroutineScope) {
    var loaded by mutableStateOf(false); private set
    var failure by mutableStateOf<String?>(null); private set

    var sequence by mutableStateOf<SeqSequence?>(null)
    var name by mutableStateOf("")
    var settings by mutableStateOf(JsonObject(emptyMap()))
    var ownerId by mutableStateOf<String?>(null)
    var kind by mutableStateOf("contact_outreach")
    var steps by mutableStateOf<List<SeqStep>>(emptyList())
    var members by mutableStateOf<List<SeqMember>>(emptyList())

    var isDirty by mutableStateOf(false); private set
    var saving by mutableStateOf(false); private set
    var savedAt by mutableStateOf<Instant?>(null); private set

    private var baseStepState: Map<String, Any?>? = null
    init { open[id] = this }
    private val aliases = HashMap<String, String>()

    suspend fun load() {
        try {
            // The three fetches run in parallel; if any fails, the others are cancelled and the
            // error lands in the catch below.
            coroutineScope {
                val sq = async { loadSequence(this@SeqBuilderStore) }
                val st = async { loadSteps(this@SeqBuilderStore) }
                val mb = async { loadMembers() }
                val s = sq.await(); val rows = st.await()
                sequence = s; name = s.name; settings = s.settings
                ownerId = s.ownerId; kind = s.kind ?: "contact_outreach"
                steps = SeqTimingCalc.canvasOrder(rows)
                baseStepState = base(rows)
                members = mb.await()
                isDirty = false
                // Set last, so a failure while awaiting members leaves loaded false.
                loaded = true
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failure = seqMessage(e, "This sequence could not be found.")
        }
    }

    private fun base(rows: List<SeqStep>) = mapOf<String, Any?>(
        "count" to rows.size, "max_updated_at" to rows.mapNotNull { it.updatedAt }.maxOrNull()
    )

    // ---- tree helpers ------------------------------------------------------

    val roots: List<SeqStep> get() = steps.filter { it.parentStepId == null }
    fun children(parent: String, branch: String?) =
        steps.filter { it.parentStepId == parent && it.branchKey == branch }
    val timing: Map<String, SeqTiming> get() = SeqTimingCalc.timing(steps)

    fun resolve(id: String) = aliases[id] ?: id
    fun step(id: String) = steps.firstOrNull { it.id == resolve(id) }

    private fun changed() { revision++; isDirty = true; scheduleSave() }

    // ---- mutations ---------------------------------------------------------

    /** Appends a new root step below the lowest one, returning its id. */
    fun append(type: String): String {
        val cfg = SeqSteps.config(type)
        val last = steps.maxByOrNull { it.nodeY }
        val label = if (type != "ai_step") cfg?.label.orEmpty() else ""
        val s = SeqStep(
            id = newId(), stepType = type, position = steps.size,
            delayMinutes = if (type == "delay") 1440 else 0,
            executionMode = cfg?.defaultMode ?: "manual",
            config = if (label.isNotEmpty()) jobj("label" to js(label)) else jobj(),
            nodeX = last?.nodeX ?: 250.0, nodeY = (last?.nodeY ?: 20.0) + 180,
            parentStepId = null, branchKey = null,
        )
        steps = steps + s; Haptic.success(); changed()
        return s.id
    }

    fun update(id: String, change: (SeqStep) -> SeqStep) {
        val t = resolve(id)
        // An unknown id changes nothing and schedules no save.
        if (steps.none { it.id == t }) return
        steps = steps.map { if (it.id == t) change(it) else it }
        changed()
    }

    /** Edit one key of a step's free-form config; `value == null` removes it. */
    fun setConfig(id: String, key: String, value: JsonElement?) = update(id) { s ->
        s.copy(config = if (value == null) JsonObject(s.config - key) else s.config.with(key, value))
    }

    fun delete(id: String) {
        val idx = steps.indexOfFirst { it.id == resolve(id) }; if (idx < 0) return
        val removed = steps[idx]
        steps = steps.filterIndexed { i, _ -> i != idx }.renumbered()
        Haptic.warning(); changed()
        // The others take their new list index as position, as in moveRoot. Undo reinserts the removed
        // step at its old index, clamped in case the list has shrunk since, in the builder last opened on
        // this sequence (a reopened one, once loaded, even if left since: it holds what it saved) or else this one.
        SeqToasts.show("Step deleted", undo = { (open[this.id]?.takeIf { it.loaded } ?: this).reinsert(idx, removed) })
    }

    private fun reinsert(idx: Int, removed: SeqStep) {
        val re = steps.toMutableList(); re.add(idx.coerceAtMost(re.size), removed)
        steps = re.renumbered(); changed()
    }

    fun moveRoot(id: String, target: Int) {
        val roots = steps.filter { it.parentStepId == null }.toMutableList()
        val children = steps.filter { it.parentStepId != null }
        val from = roots.indexOfFirst { it.id == resolve(id) }
        if (from < 0) return
        val to = target.coerceIn(0, roots.size - 1)
        if (from == to) return
        roots.add(to, roots.removeAt(from))
        // Roots come first in their new order, with children appended after them; save uses this
        // list order as each step's index, and each step takes it as its position (the builder lists
        // steps by position).
        steps = (roots + children).renumbered()
        changed()
    }

    /** Each step takes its list index as its position, the order a save sends and the builder lists by. */
    private fun List<SeqStep>.renumbered() = mapIndexed { i, s -> s.copy(position = i) }

    // ---- sequence-level fields ---------------------------------------------

    fun rename(v: String) { name = v; changed() }

    fun setSetting(key: String, value: JsonElement?) {
        // A JSON null removes the key rather than storing null.
        settings = if (value == null || value is JsonNull)
            JsonObject(settings - key) else settings.with(key, value)
        changed()
    }

    fun setOwner(id: String) { ownerId = id; changed() }

    // ---- save ---------------------------------------------------------------

    private var revision = 0
    private var saveJob: Job? = null

    private fun scheduleSave() {
        // Debounce: each change restarts the two-second timer, so a burst of edits yields one
        // autosave. Once the page is left (its scope cancelled), a change, such as a toast's Undo, saves at
        // once on the app-wide scope.
        if (!scope.isActive) return flush()
        saveJob?.cancel()
        saveJob = scope.launch { delay(2000); save(silent = true) }
    }

    /**
     * Persists name/settings/owner and the whole step tree.
     * Silent autosaves skip the toast; explicit saves confirm.
     */
    suspend fun save(silent: Boolean) {
        // A second call during an in-flight save returns at once; the revision check at the end
        // picks up its changes.
        if (!isDirty || saving) return
        saving = true
        try {
            // Captures the edit counter before the network calls, so edits made while this save
            // runs are detected at the end.
            val token = revision
            val clientIds = steps.map { it.id }
            val payload = steps.mapIndexed { i, s -> SeqService.stepPayload(s, i) }
            SeqService.patch(id, buildMap {
                put("name", name)
                put("settings", settings.plain())
                ownerId?.let { put("owner_id", it) }
            })
            val saved = SeqService.saveSteps(id, payload, baseStepState)
            // The saved rows become the base sent with the next saveSteps call.
            baseStepState = base(saved)
            // Server ids are matched to client ids by position, which only holds when the server
            // returned exactly one row per step sent.
            if (saved.size == clientIds.size) {
                // Steps were sent with their list position as the index, so sorting by sortIndex
                // lines rows up with clientIds.
                val byIndex = saved.sortedBy { it.position }
                val newAliases = HashMap<String, String>()
                clientIds.forEachIndexed { i, client ->
                    if (client != byIndex[i].id) newAliases[client] = byIndex[i].id
                }
                if (newAliases.isNotEmpty()) {
                    // Aliases are kept for the store's lifetime so callers still holding a
                    // temporary client id reach the step through resolve().
                    aliases.putAll(newAliases)
                    steps = steps.map { s ->
                        val realId = newAliases[s.id] ?: s.id
                        s.copy(
                            id = realId,
                            parentStepId = s.parentStepId?.let { newAliases[it] ?: it },
                        )
                    }
                }
            }
            // Edits made during the save leave the store dirty and queue another save, so they are
            // not lost to the early return above.
            isDirty = revision != token
            if (isDirty) scheduleSave()
            savedAt = Instant.now()
            SeqListStore.saves.intValue++
            if (!silent) SeqToasts.show("Sequence saved")
        } catch (e: Api.Failure) {
            if (e.status == 409) {
                // The sequence changed on the server since our last read;
                // saving would overwrite that change, so ask for a reload.
                SeqToasts.show(
                    "This sequence changed elsewhere. Reload before saving so you do not overwrite it.",
                    error = true,
                )
            } else SeqToasts.show("Failed to save sequence", error = true)
        } catch (e: Exception) {
            // Cancellation must propagate; a debounced save cancelled by a newer edit should not
            // show a failure toast.
            if (e is CancellationException) throw e
            SeqToasts.show("Failed to save sequence", error = true)
        } finally { saving = false }
    }

    /** Fire-and-forget save on the app-wide scope. */
    fun flush() {
        if (!isDirty) return
        saveJob?.cancel()
        // Runs on the app-wide scope so the save does not depend on this store's scope staying
        // active.
        AppSession.scope.launch { save(silent = true) }
    }

    companion object {
        /** The store of the builder last opened on each sequence, kept after it is left. */
        internal val open = HashMap<String, SeqBuilderStore>()

        fun newId() = "step_" + System.currentTimeMillis() + "_" +
            (1..6).map { "abcdefghijklmnopqrstuvwxyz0123456789".random() }.joinToString("")
    }
}
