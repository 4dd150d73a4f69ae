/*
 * Backs a workflow editor with Compose state. It loads the workflow, its nodes and the picker
 * sources, edits the flat node list as a tree, and saves changes after a pause. Each node is
 * placed by parentId and branchKey: root nodes have neither, chained children have a parent and a
 * null key, and condition branches use the keys "met" and "not_met". Each edit rewrites nodes and
 * calls scheduleSave. A burst of edits therefore ends in one save, which renumbers, patches the
 * name and replaces the whole node set on the server. flush must run when the editor is left, or a
 * save that is still waiting is lost with the builder's scope.
 */
package company.thetool.everything.features.automation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Db
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Toasts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

val JNull: JsonElement = JsonNull

/**
 * State for the editable workflow builder — the trigger, the node list, the
 * option sources for the picker (members, sequences), and the debounced save.
 */
class WorkflowBuilderModel(val id: String, private val scope: CoroutineScope) {
    var workflow by mutableStateOf<J?>(null)
    var name by mutableStateOf("")
    var nodes by mutableStateOf<List<WFNode>>(emptyList())
    var members by mutableStateOf<List<PickerOption>>(emptyList())
    var sequences by mutableStateOf<List<PickerOption>>(emptyList())
    var loaded by mutableStateOf(false)
    var saveState by mutableStateOf(SaveState.Idle)

    /**
     * pending is set by scheduleSave and cleared as soon as save starts. flush therefore does
     * nothing once a save is already under way.
     */
    private var saveJob: Job? = null
    private var pending = false

    enum class SaveState { Idle, Saving, Saved, Failed }

    /** Nested branches carry a parent; root nodes don't. */
    fun children(parent: String?, key: String?) =
        nodes.filter { it.parentId == parent && it.branchKey == key }.sortedWith(WorkflowBuilderModelChildrenComparator())

    /** Depth-first order so each node is followed by its chained children
     *  (those without a branch key); every node appears once. */
    fun sequence(parent: String?, key: String?): List<WFNode> {
        val out = mutableListOf<WFNode>()
        val seen = hashSetOf<String>()
        fun emit(node: WFNode) {
            // The seen set stops a node listed twice, or a parent cycle, from being emitted again
            // or recursing forever.
            if (!seen.add(node.id)) return
            out.add(node)
            // Only chained children are followed here. A condition's branch members are left out,
            // and renumber walks them separately. For example, roots A (position 0) and B
            // (position 1), with A1 chained under A, give [A, A1, B].
            children(node.id, null).forEach(::emit)
        }
        (if (parent == null) children(null, null) else children(parent, key)).forEach(::emit)
        return out
    }

    /** Fetch the workflow, its nodes and the picker option sources. */
    suspend fun load() {
        // The three fetches run concurrently, and coroutineScope waits for all of them. Each
        // loader catches its own failure, so one failing fetch leaves only its own default.
        coroutineScope {
            val wfD = async { loadWorkflow() }
            val ndD = async { loadNodes() }
            val seqD = async { loadSequences() }
            workflow = wfD.await()
            name = workflow?.get("name")?.text ?: ""
            nodes = ndD.await().map { WFNode.of(it) }
            // Sequences with no id are dropped. A sequence with no name is labelled "Sequence".
            sequences = seqD.await().mapNotNull {
                val sid = it["id"].text ?: return@mapNotNull null
                PickerOption(sid, it["name"].text ?: "Sequence")
            }
        }
        // With no workspace id, for example when the workflow failed to load, members stay as they
        // were and loading still completes.
        val wsId = workflow?.get("workspace_id")?.text ?: run {
            loaded = true
            return
        }
        // A failed member query gives null, which leaves members unchanged.
        val rows = runCatching {
            J(
                Db.from("workspace_members")
                    .select("user_id, profiles!workspace_members_user_id_profiles_fkey(id, full_name, email, avatar_url)")
                    .eq("workspace_id", wsId).execute().json
            ).array
        }.getOrNull()
        rows?.let {
            members = it.mapNotNull { m ->
                val profile = m["profiles"]
                // Rows with no user_id are dropped. The label falls back from full_name to email
                // to "Member".
                PickerOption(
                    id = m["user_id"].text ?: return@mapNotNull null,
                    label = profile["full_name"].text ?: profile["email"].text ?: "Member",
                    avatarUrl = profile["avatar_url"].text,
                    isPerson = true,
                )
            }
        }
        loaded = true
    }

    /**
     * Only chained children block removal; branch members are not counted.
     */
    fun canRemove(node: WFNode) = children(node.id, null).isEmpty()

    /** Root nodes and branch members reorder; chained children follow their parent. */
    fun canMove(node: WFNode) = node.parentId == null || node.branchKey != null

    fun replace(node: WFNode) {
        // An id not in the list is ignored and no save is scheduled.
        if (nodes.none { it.id == node.id }) return
        nodes = nodes.map { if (it.id == node.id) node else it }
        scheduleSave()
    }

    fun add(kind: WFAddKind, parent: String?, key: String?) {
        // A node without a parent never keeps a branch key.
        val node = WFNode.new(kind.nodeType, kind.actionType, parent, parent?.let { key })
        // The new node goes one past the highest position, so it sorts last before renumbering.
        // Positions 0 to 4 give 5, and an empty list gives 0.
        val next = (nodes.maxOfOrNull { it.position } ?: -1) + 1
        nodes = nodes + node.copy(position = next)
        renumber()
        scheduleSave()
    }

    fun move(node: WFNode, delta: Int) {
        if (!canMove(node)) return
        val siblings = children(node.parentId, node.branchKey).toMutableList()
        val i = siblings.indexOfFirst { it.id == node.id }
        val j = i + delta
        // An index below zero means the node is not among its siblings. Moves past either end are
        // ignored: moving the first of three siblings by -1 gives j = -1.
        if (i < 0 || j < 0 || j >= siblings.size) return
        java.util.Collections.swap(siblings, i, j)
        // Siblings temporarily get positions 0 to n-1 within their group, and renumber then
        // rewrites every position across the whole list.
        val index = siblings.withIndex().associate { (ix, n) -> n.id to ix }
        nodes = nodes.map { n -> index[n.id]?.let { n.copy(position = it) } ?: n }
        renumber()
        scheduleSave()
    }

    fun remove(node: WFNode) {
        val doomed = mutableSetOf(node.id)
        var grew = true
        // Passes repeat until one adds nothing, so descendants at any depth are collected whatever
        // their order in the list. Because the key is not checked, branch members are included.
        while (grew) {
            grew = false
            for (n in nodes) {
                if (n.id !in doomed && n.parentId != null && n.parentId in doomed) {
                    doomed.add(n.id); grew = true
                }
            }
        }
        nodes = nodes.filterNot { it.id in doomed }
        renumber()
        scheduleSave()
    }

    /** Reassign positions in tree order, with a condition's branches nested
     *  under the condition. */
    private fun renumber() {
        val order = mutableListOf<String>()
        fun walk(parent: String?, key: String?) {
            sequence(parent, key).forEach { n ->
                order.add(n.id)
                // A condition's branches are numbered right after the condition itself and before
                // its chained children. Condition C with "met" child M and chained child D,
                // followed by root E, gives C=0, M=1, D=2, E=3.
                if (n.nodeType == "condition") {
                    walk(n.id, "met"); walk(n.id, "not_met")
                }
            }
        }
        walk(null, null)
        // Defensive: append anything orphaned so no node can fall out of order.
        nodes.sortedWith(WorkflowBuilderModelRenumberComparator()).forEach { if (it.id !in order) order.add(it.id) }
        val index = order.withIndex().associate { (i, nid) -> nid to i }
        // Positions become each node's index in tree order, from 0 to n-1.
        nodes = nodes.map { n -> index[n.id]?.let { n.copy(position = it) } ?: n }
    }

    /** Save the trigger type, its config and the workflow settings. */
    suspend fun saveTrigger(type: String, config: JsonObject, settings: JsonObject) {
        // The trigger is saved directly. It does not go through the delayed save and does not
        // touch pending.
        saveState = SaveState.Saving
        try {
            val updated = Api.patchJson(
                "/api/workflows/$id",
                mapOf(
                    "trigger_type" to type,
                    "trigger_config" to plain(config),
                    "settings" to plain(settings),
                ),
            )
            updated.let {
                val json = J(it)
                // A response without an id leaves workflow as it was.
                if (!json["id"].isNull) workflow = json
            }
            saveState = SaveState.Saved
        } catch (_: Exception) {
            saveState = SaveState.Failed
            Toasts.error("Couldn't save the trigger")
        }
    }

    fun scheduleSave() {
        // Each call cancels the waiting save and restarts the 900 ms delay. Edits made 300 ms
        // apart therefore lead to a single save, 900 ms after the last one.
        saveJob?.cancel()
        pending = true
        saveJob = scope.launch {
            delay(900)
            save()
        }
    }

    /** Leaving the builder with a save still waiting saves at once on the app-wide scope. */
    fun flush() {
        if (!pending) return
        // The delayed job is cancelled first so the save doesn't run twice. The save is then
        // launched on AppSession.scope so it can finish after the builder's own scope is gone.
        saveJob?.cancel()
        AppSession.scope.launch { save() }
    }

    /** Persist the name and the replaced node set. */
    private suspend fun save() {
        // pending is cleared before the network calls, so an edit made during them schedules
        // another save.
        pending = false
        saveState = SaveState.Saving
        // Renumbering before sorting sends the payload in tree order, with positions 0 to n-1.
        renumber()
        val ordered = nodes.sortedWith(WorkflowBuilderModelSaveComparator())
        try {
            // The name is patched first. If that call throws, the node set is not sent.
            Api.patchJson("/api/workflows/$id", mapOf("name" to name))
            val saved = Api.putJson(
                "/api/workflows/$id/nodes",
                mapOf("nodes" to ordered.map { it.getPayload() }),
            )
            val array = J(saved).array
            // An empty reply keeps the local nodes instead of clearing them.
            if (array.isNotEmpty()) nodes = array.map { m -> WFNode.of(m) }
            saveState = SaveState.Saved
            // The shared counter on WorkflowsModel is incremented only after both calls succeed.
            WorkflowsModel.saves.intValue++
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            saveState = SaveState.Failed
            Toasts.error("Couldn't save the workflow")
        }
    }
}
