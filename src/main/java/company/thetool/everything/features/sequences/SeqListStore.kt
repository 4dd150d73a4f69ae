package company.thetool.everything.features.sequences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import company.thetool.everything.EverythingApp

import kotlinx.coroutines.launch

/** The sequences workspace list store — the one model behind both the
 *  table and kanban views. It owns the view mode (preference-backed),
 *  search, and the engagement filters (status / tags / steps / enrolled). */
class SeqListStore {

    enum class ViewMode { Table, Kanban }

    /**
     * Any stored value other than "kanban", or no value at all, gives Table. The key must match
     * the one written in chooseView.
     */
    var view by mutableStateOf(
        if (EverythingApp.prefs.getString("list-view:sequences", "table") == "kanban")
            ViewMode.Kanban else ViewMode.Table
    )

    var search by mutableStateOf("")

    /** Multi-select status filter. Empty = no filter (all statuses). */
    var statusFilter by mutableStateOf(setOf<String>())

    /** Multi-select tag filter + include/exclude mode. */
    var tagFilter by mutableStateOf(setOf<String>())
    var tagExclude by mutableStateOf(false)

    /** Numeric range filters on step count / enrolled count. Null in
     *  either half means "open-ended on that side". */
    var stepsMin by mutableStateOf<Int?>(null)
    var stepsMax by mutableStateOf<Int?>(null)
    var enrolledMin by mutableStateOf<Int?>(null)
    var enrolledMax by mutableStateOf<Int?>(null)

    fun chooseView(mode: ViewMode) {
        view = mode
        EverythingApp.prefs.edit()
            .putString("list-view:sequences", if (mode == ViewMode.Kanban) "kanban" else "table")
            .apply()
    }

    // MARK: - Filter state

    val filterCount: Int
        get() = (if (statusFilter.isNotEmpty()) 1 else 0) +
                (if (tagFilter.isNotEmpty()) 1 else 0) +
                (if (stepsMin != null || stepsMax != null) 1 else 0) +
                (if (enrolledMin != null || enrolledMax != null) 1 else 0)

    val hasFilters: Boolean get() = filterCount > 0

    fun clearFilters() {
        // Also clears search, though filterCount does not count it. View mode and tagExclude are
        // left as they are.
        search = ""
        statusFilter = emptySet()
        tagFilter = emptySet()
        stepsMin = null; stepsMax = null
        enrolledMin = null; enrolledMax = null
    }

    companion object {
        val shared = SeqListStore()

        /** Counts the builder's saves and the People tab's removals; the list and a sequence's page reload on each, so a step added and left at once shows in its count. */
        val saves = mutableIntStateOf(0)

        val statusOptions = listOf("draft" to "Draft", "active" to "Active", "paused" to "Paused")

        /**
         * For example, (2, 5) gives "2 to 5", (3, null) gives "3+", and (null, null) gives "".
         */
        fun rangeText(min: Int?, max: Int?): String = when {
            min != null && max != null -> "$min to $max"
            min != null -> "$min+"
            max != null -> "up to $max"
            else -> ""
        }
    }

    // MARK: - Filtered data

    fun getFiltered(): List<SeqListItem> {
        var all = data?.sequences ?: emptyList()
        val q = search.trim().lowercase()
        if (q.isNotEmpty()) all = all.filter {
            // Case-insensitive substring match. A null description counts as empty.
            it.name.lowercase().contains(q) || (it.description ?: "").lowercase().contains(q)
        }
        if (statusFilter.isNotEmpty()) all = all.filter { statusFilter.contains(it.status) }
        if (tagFilter.isNotEmpty()) all = all.filter { seq ->
            val has = seq.tags.any { tagFilter.contains(it.id) }
            // Include mode keeps a sequence carrying any one of the chosen tags. Exclude mode
            // keeps those carrying none of them, untagged ones included.
            if (tagExclude) !has else has
        }
        // All four bounds are inclusive: stepsMin 2 with stepsMax 5 keeps counts 2 through 5. A
        // min above its max leaves nothing.
        stepsMin?.let { n -> all = all.filter { it.stepCount >= n } }
        stepsMax?.let { n -> all = all.filter { it.stepCount <= n } }
        enrolledMin?.let { n -> all = all.filter { it.enrolledCount >= n } }
        enrolledMax?.let { n -> all = all.filter { it.enrolledCount <= n } }
        return all
    }

    // MARK: - Core data

    var data by mutableStateOf<SeqService.ListData?>(null)
        internal set

    var failure by mutableStateOf<String?>(null)
        private set

    /** Fetch the list. Failure flips only the primary surface,
     *  and only when there is no cached data — a failed background
     *  refresh leaves the current rows on screen. */
    suspend fun load() {
        try {
            data = kotlinx.coroutines.coroutineScope { loadListData() }
            failure = null
        } catch (e: Exception) {
            // Only the first load reports failure. A success always clears it.
            if (data == null) failure = seqMessage(e, "Couldn't load sequences.")
        }
    }

    /** Apply a transform to the single row matching `id`, republishing
     *  `data` so the view observes it. Shared by the optimistic-edit
     *  methods below. */
    internal fun mutate(id: String, change: (SeqListItem) -> SeqListItem) {
        // No-op until a list has loaded.
        val d = data ?: return
        val updated = d.sequences.map { if (it.id == id) change(it) else it }
        data = d.copy(sequences = updated)
    }

    // MARK: - Mutations

    /** Optimistic status change: flip instantly, confirm with a toast,
     *  roll back on failure. Archiving additionally drops the row. */
    fun updateStatus(scope: kotlinx.coroutines.CoroutineScope, id: String, status: String) {
        // Taken before the optimistic change so the failure path can put it back.
        val d = data ?: return
        data = if (status == "archived") {
            d.copy(sequences = d.sequences.filter { it.id != id })
        } else {
            d.copy(sequences = d.sequences.map {
                if (it.id == id) it.copy(status = status) else it
            })
        }
        company.thetool.everything.ui.kit.Haptic.success()

        // A failure restores the whole list as it stood before this call (updateSeqStatus).
        scope.launch { updateSeqStatus(id, status, this@SeqListStore, d) }
    }

    /** Clone a sequence then navigate to the copy. `open` routes to the
     *  new id. */
    fun duplicate(scope: kotlinx.coroutines.CoroutineScope, seq: SeqListItem, open: (String) -> Unit) =
        scope.launch { duplicateSeq(seq, open) }

    /** Optimistic attach: show the tag immediately, roll back on
     *  failure. */
    fun addTag(scope: kotlinx.coroutines.CoroutineScope, seqId: String, tag: SeqTag) {
        mutate(seqId) { s ->
            if (s.tags.any { it.id == tag.id }) s else s.copy(tags = s.tags + tag)
        }
        company.thetool.everything.ui.kit.Haptic.success()
        scope.launch {
            try {
                SeqService.addTag(seqId, tag.id)
            } catch (e: Exception) {
                mutate(seqId) { s -> s.copy(tags = s.tags.filter { it.id != tag.id }) }
                SeqToasts.show("Failed to add tag", error = true)
            }
        }
    }

    /** Optimistic detach, rolled back on failure. */
    fun removeTag(scope: kotlinx.coroutines.CoroutineScope, seqId: String, tag: SeqTag) {
        mutate(seqId) { s -> s.copy(tags = s.tags.filter { it.id != tag.id }) }
        company.thetool.everything.ui.kit.Haptic.light()
        // A failure appends the tag back at the end of the list (removeTagFromSeq).
        scope.launch { removeTagFromSeq(seqId, tag, this@SeqListStore) }
    }

    /** Create a new tag then attach it. */
    fun createTag(scope: kotlinx.coroutines.CoroutineScope, seqId: String, name: String) =
        // The new tag also joins the loaded tags, so the pickers and filters list it (createTagAndAdd).
        scope.launch { createTagAndAdd(name, this@SeqListStore, scope, seqId) }
}
