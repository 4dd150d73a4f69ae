package company.thetool.everything.features.docs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import company.thetool.everything.data.AppSession
import company.thetool.everything.data.Realtime
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Haptic
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Loads and saves a doc, tracks crumbs + star, and listens for live updates on the
 *  `doc-<id>` channel ("doc_updated"). */
class DocEditorStore(val requestedId: String?, private val scope: CoroutineScope) {
    /**
     * Loading holds until load either applies a record (Ready) or fails before any record is
     * applied (Failed, with the message to show).
     */
    sealed interface Phase { data object Loading : Phase; data object Ready : Phase; data class Failed(val message: String) : Phase }
    /**
     * The three values that undo and redo swap together; icon and title are included so those
     * edits undo along with block changes.
     */
    data class Snapshot(val document: DocDocument, val title: String, val icon: String?)

    /**
     * load sets this to Ready right after apply, so the editor is usable before crumbs, star and
     * comment count arrive.
     */
    var phase: Phase by mutableStateOf(Phase.Loading)
    /**
     * The record last applied by load; docId and isHome derive from it, so both are null or false
     * until load succeeds.
     */
    var row: DocRecord? by mutableStateOf(null)
    var title by mutableStateOf("")
    var icon by mutableStateOf<String?>(null)
    var document by mutableStateOf(DocDocument())
    var crumbs by mutableStateOf<List<DocCrumb>>(emptyList())
    var starred by mutableStateOf(false)
    var isTemplate by mutableStateOf(false)
    var commentCount by mutableIntStateOf(0)
    /**
     * changed sets Dirty, and persist moves it through Saving to Saved or Failed, then back to
     * Idle after 1500 ms. applyRemote only applies incoming changes while this is Idle or Saved.
     */
    var save by mutableStateOf<DocSaveState>(DocSaveState.Idle)
    var toast by mutableStateOf<DocToast?>(null)
    /**
     * The id of the block (or TITLE_ID) being edited. While it is non-null, applyRemote ignores
     * remote updates. restore clears it so a focused row can't write stale text over an undone
     * document.
     */
    var focusId by mutableStateOf<String?>(null)
    /** Where the caret lands in the next programmatically focused row. */
    var focusCaret by mutableStateOf<DocCaret>(DocCaret.End)
    /** Bumped whenever the caret should be moved programmatically — the focused row consumes this
     *  signal and repositions its own cursor. */
    var focusNonce by mutableIntStateOf(0)
    // Which headings are folded (by block id) — folded sections hide their children. Per-session.
    var folded by mutableStateOf<Set<String>>(emptySet())
    /**
     * Capped at 80 snapshots by checkpoint, which drops the oldest entry first.
     */
    private val undoStack = ArrayDeque<Snapshot>()
    /**
     * Every checkpoint clears this stack, so redo works only after an undo with no new edit in
     * between.
     */
    private val redoStack = ArrayDeque<Snapshot>()
    /**
     * These flags mirror the stacks for the UI. Only checkpoint and restore update them.
     */
    var canUndo by mutableStateOf(false)
        private set
    var canRedo by mutableStateOf(false)
        private set

    val docId: String? get() = row?.id
    val isHome: Boolean get() = row?.isHome == true
    val blocks: List<DocBlock> get() = document.blocks
    /**
     * Serialises the whole document on every read. changed, flush, persist and refreshPageLinks
     * each compare this against lastSaved.second.
     */
    val html: String get() = DocWriter.write(document)
    /**
     * True only for a non-home page whose title is empty and which has no blocks.
     */
    fun isNewPage(): Boolean = !isHome && title.isEmpty() && document.blocks.isEmpty()

    private var channel: Realtime.Channel? = null
    private var liveJob: Job? = null
    private var saveJob: Job? = null
    /**
     * The (title, html, icon) last known to match the server. apply, applyRemote, persist and
     * refreshPageLinks advance it; changed and flush skip saving when the current state equals it.
     */
    private var lastSaved = Triple("", "", null as String?) // title, html, icon
    /**
     * The sub-page ids seen at the last reconcile. reconcilePages diffs the current PageLink ids
     * against this set to find links that were removed or brought back.
     */
    private var pageIds = setOf<String>()
    /**
     * Delayed delete jobs keyed by page id. A job is cancelled if its link reappears within the
     * 600 ms delay.
     */
    private val pendingPageDeletes = mutableMapOf<String, Job>()
    /**
     * Ids whose delete job has already run. If such a link reappears, reconcilePages calls restore
     * for it.
     */
    private val deletedPages = mutableSetOf<String>()
    /**
     * Pages reparented by moveTo. reconcilePages consumes the id once instead of scheduling a
     * delete for it.
     */
    private val movedPages = mutableSetOf<String>()
    /** Tags this editor's own saves so their "doc_updated" echo can be told apart. */
    internal val origin = UUID.randomUUID().toString().lowercase()

    /**
     * Fetches the home page when no id was requested, hydrates its page links, applies it and
     * turns Ready. It then resolves the decorations and only after all three finish starts
     * listening. A failure before apply turns into Failed, preferring the Api.Failure message.
     */
    suspend fun load() {
        try {
            val record = if (requestedId == null) DocsService.home() else DocsService.doc(requestedId)
            // The hydrated html is what apply records in lastSaved, so later saves compare against
            // the hydrated form.
            val content = DocsService.hydratePageLinks(record.contentHtml ?: "")
            apply(record.copy(contentHtml = content))
            phase = Phase.Ready
            val id = record.id
            // The three decorations resolve in parallel while the editor is usable.
            val c = scope.async { runCatching { DocsService.breadcrumbs(id) }.getOrDefault(emptyList()) }
            val s = scope.async { runCatching { DocsService.isStarred(id) }.getOrDefault(false) }
            val n = scope.async { runCatching { DocsService.openCommentCount(id) }.getOrDefault(0) }
            // All three are already running on scope. Awaiting them in order only fixes when each
            // value is assigned.
            crumbs = c.await(); starred = s.await(); commentCount = n.await().toInt()
            // Listening starts only after the decorations resolve, so remote updates are not
            // applied before then.
            listen()
        } catch (e: Exception) {
            // Once a record is applied, a later exception leaves the editor Ready with the content
            // it already has.
            if (row == null) phase = Phase.Failed((e as? Api.Failure)?.message ?: e.message ?: "Couldn't open this page")
        }
    }

    /**
     * Copies the record into editor state and resets lastSaved and pageIds to match it, so nothing
     * reads as unsaved or as a removed sub-page right after loading.
     */
    private fun apply(r: DocRecord) {
        row = r
        // A home record with a null or empty title shows "Docs". Any other record with a null
        // title shows "".
        title = if (r.isHome == true && r.title.isNullOrEmpty()) "Docs" else r.title ?: ""
        icon = r.icon
        isTemplate = r.isTemplate == true
        document = DocReader.read(r.contentHtml ?: "")
        lastSaved = Triple(title, r.contentHtml ?: "", r.icon)
        pageIds = currentPageIds()
    }

    /**
     * Does nothing without a docId. It cancels any earlier listener, then launches the broadcast
     * collector before subscribe is called inside the same job.
     */
    private fun listen() {
        val id = docId ?: return
        liveJob?.cancel()
        val ch = Realtime.channel("doc-$id").also { channel = it }
        val updates = ch.broadcast("doc_updated")
        liveJob = scope.launch {
            // Messages carrying this editor's origin are its own save echoes and are skipped.
            // runCatching keeps a collection error from reaching the parent job.
            launch { runCatching { updates.collect { m -> if (str(m, "origin") != origin) applyRemote(m) } } }
            ch.subscribe()
        }
    }

    /**
     * Each applied field also advances lastSaved, so changed does not treat remote content as a
     * local edit and send it back.
     */
    internal fun applyRemote(payload: JsonObject) {
        // Don't clobber what the user is actively editing.
        if (focusId == null && (save == DocSaveState.Idle || save == DocSaveState.Saved)) {
            str(payload, "title")?.let { title = it; lastSaved = lastSaved.copy(first = it) }
            // containsKey lets an explicit null icon clear the icon, while an absent key leaves it
            // unchanged.
            if (payload.containsKey("icon")) { icon = str(payload, "icon"); lastSaved = lastSaved.copy(third = icon) }
            // A JSON null or a non-primitive content_html counts as absent, which falls through to
            // the appended_html case.
            val full = (payload["content_html"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
            if (full != null) { document = DocReader.read(full); lastSaved = lastSaved.copy(second = full); pageIds = currentPageIds() }
            else str(payload, "appended_html")?.let { a -> val merged = lastSaved.second + a; document = DocReader.read(merged); lastSaved = lastSaved.copy(second = merged); pageIds = currentPageIds() }
        }
    }

    /**
     * Stops live updates before flushing, so the flush's own echo is not processed by this editor.
     */
    fun stop() { liveJob?.cancel(); liveJob = null; channel?.unsubscribe(); channel = null; flush() }

    /**
     * Debounces saving: each edit cancels the pending job and restarts the 800 ms timer, so
     * persist runs 800 ms after the last change. If the state already matches lastSaved, the save
     * state is left as it is.
     */
    private fun changed() {
        if (title == lastSaved.first && icon == lastSaved.third && html == lastSaved.second) return
        save = DocSaveState.Dirty
        saveJob?.cancel()
        saveJob = scope.launch { delay(800); persist() }
    }

    /**
     * Captures title, html and icon at call time and saves that snapshot. Edits made during the
     * network call stay different from lastSaved and need another changed or flush to be saved.
     */
    suspend fun persist() {
        val id = docId ?: return
        val snapshot = Triple(title, html, icon)
        if (snapshot == lastSaved) { save = DocSaveState.Idle; return }
        save = DocSaveState.Saving
        try {
            DocsService.save(id, snapshot.first, snapshot.second, true to snapshot.third, origin = origin)
            lastSaved = snapshot; save = DocSaveState.Saved
            // Resets to Idle only if nothing set Dirty, Saving or Failed during the 1500 ms wait.
            delay(1500); if (save == DocSaveState.Saved) save = DocSaveState.Idle
        } catch (_: Exception) { save = DocSaveState.Failed }
    }

    /**
     * Cancels the debounce and saves immediately when unsaved. It launches on AppSession.scope, so
     * the save is not tied to this store's scope.
     */
    fun flush() {
        saveJob?.cancel()
        if (title == lastSaved.first && icon == lastSaved.third && html == lastSaved.second) return
        AppSession.scope.launch { persist() }
    }

    /**
     * Replaces only the block list and keeps the document's other fields.
     */
    private fun setBlocks(next: List<DocBlock>) { document = document.copy(blocks = next) }
    /**
     * The index must be valid; callers obtain it from index() just before calling.
     */
    private fun update(i: Int, change: (DocBlock) -> DocBlock) {
        val b = blocks.toMutableList(); b[i] = change(b[i]); setBlocks(b)
    }

    // ---- undo / redo ----------------------------------------------------------------------
    private fun checkpoint() {
        // Records the state before the edit that follows, so undo returns to it.
        undoStack.addLast(Snapshot(document, title, icon))
        if (undoStack.size > 80) undoStack.removeFirst()
        redoStack.clear(); canUndo = true; canRedo = false
    }
    /**
     * The current state goes onto the opposite stack before restoring, so undo and redo can
     * alternate without losing a step.
     */
    fun undo() {
        val s = undoStack.removeLastOrNull() ?: return
        redoStack.addLast(Snapshot(document, title, icon)); restore(s)
    }
    fun redo() {
        val s = redoStack.removeLastOrNull() ?: return
        undoStack.addLast(Snapshot(document, title, icon)); restore(s)
    }
    /**
     * structureChanged runs after restoring, so page links brought back by undo cancel their
     * pending deletes (or get restored) and the restored state is scheduled for saving.
     */
    private fun restore(s: Snapshot) {
        focusId = null; document = s.document; title = s.title; icon = s.icon
        canUndo = undoStack.isNotEmpty(); canRedo = redoStack.isNotEmpty()
        Haptic.selection(); structureChanged()
    }
    private fun structureChanged() { reconcilePages(); changed() }

    // ---- title / icon ----------------------------------------------------------------------
    fun updateTitle(value: String) {
        val one = value.replace("\n", " ")
        if (one == title) return
        title = one; changed()
    }
    /**
     * Unlike the title, an icon change takes its own undo checkpoint.
     */
    fun updateIcon(value: String?) {
        if (value == icon) return
        checkpoint(); icon = value; Haptic.success(); changed()
    }

    // ---- blocks: text + structure -------------------------------------------------------------
    fun index(id: String): Int? = blocks.indexOfFirst { it.id == id }.takeIf { it >= 0 }
    fun block(id: String): DocBlock? = index(id)?.let { blocks[it] }

    /** A table block edits as structured JSON — write it back, atomically, escaped. */
    fun setTable(id: String, json: String) {
        val i = index(id) ?: return
        if (blocks[i].kind != DocBlockKind.Raw) return
        checkpoint()
        update(i) {
            it.copy(
                attrs = it.attrs + ("table" to json),
                original = "<div data-table=\"${DocHTMLEntities.escapeAttribute(json)}\" data-doc-table=\"\"></div>",
                dirty = false,
            )
        }
        changed()
    }

    /**
     * A checkpoint is taken only when focus moves to a different block. Typing in one block
     * therefore undoes as one step, since setText takes none itself.
     */
    fun beginEditing(id: String) {
        if (focusId != id) checkpoint()
        focusId = id
    }

    /**
     * A late end call from a row that has already lost focus leaves the new focus in place.
     */
    fun endEditing(id: String) {
        if (focusId == id) focusId = null
    }

    /**
     * The nonce is bumped even when the id is unchanged, so the row still repositions its caret.
     */
    fun focus(id: String, caret: DocCaret = DocCaret.End) {
        focusCaret = caret
        focusNonce += 1
        if (focusId != id) checkpoint()
        focusId = id
    }

    /**
     * Writes the new text and marks the block dirty. Typed shortcuts convert the block or turn it
     * into a divider instead.
     */
    fun setText(id: String, text: DocRichText) {
        val i = index(id) ?: return
        val block = blocks[i]
        if (block.text == text) return
        var next = block.copy(text = text, dirty = true)
        // Markdown shortcuts typed as you go: a block prefix converts the paragraph in place, and
        // "---" becomes a divider.
        val shortcut = DocBlockStyle.shortcut(text.plain)
        // A list item only converts when the shortcut names a different style.
        if (block.kind == DocBlockKind.Paragraph && shortcut != null
            && (block.list == null || shortcut.first != DocBlockStyle.of(block))) {
            // The stripped text is written first, then convert runs without a checkpoint, because
            // beginEditing already recorded this block's state.
            update(i) { next.copy(text = text.splice(0, shortcut.second, ""), dirty = false) }
            convert(id, shortcut.first, checkpointFirst = false)
            focusCaret = DocCaret.Start
            focusNonce += 1
            Haptic.selection()
            return
        }
        // Only a plain, non-list paragraph qualifies. Both "---" and an em dash followed by a
        // hyphen become a divider.
        if (block.kind == DocBlockKind.Paragraph && block.list == null
            && (text.plain == "---" || text.plain == "\u2014-")) {
            update(i) { next }
            replaceWithDivider(id)
            return
        }
        update(i) { next }; changed()
    }

    // ---- structure verbs (in-doc) ----------------------------------------------------------

    /** Enter at the caret: the tail continues in a fresh block, which takes the focus. Enter on an
     *  empty list item outdents it, or turns it back into text at the top level.
     *
     *  When the tail holds several lines, line one continues the split and the rest become one
     *  block per line, each carrying the split-off list info. */
    fun split(id: String, head: DocRichText, tail: DocRichText) {
        val i = index(id) ?: return
        val block = blocks[i]
        // Enter on an empty list item outdents it one level, or turns it into text at depth 0. The
        // callers skip their own checkpoint because one is taken here.
        if (block.list != null && head.isEmpty && tail.isEmpty) {
            checkpoint()
            if (block.list.depth > 0) outdent(id, checkpointFirst = false)
            else convert(id, DocBlockStyle.Text, checkpointFirst = false)
            focusCaret = DocCaret.Start; focusNonce += 1
            return
        }
        checkpoint()
        var headBlock = block.copy(text = head, dirty = true)
        // The tail inherits the list, with a fresh task state and no explicit numbering.
        var tailBlock = DocBlock(kind = DocBlockKind.Paragraph, text = tail)
        // The tail stays in the same list but starts NotStarted, with no explicit start, bullet,
        // marker or number.
        block.list?.let { tailBlock = tailBlock.copy(list = it.copy(status = DocTaskState.NotStarted, start = null, bullet = null, marker = null, number = null, listOpen = "")) }
        // Only applies when the caret is at the very start of a heading that has text after it.
        if (head.isEmpty && !tail.isEmpty && block.kind.headingLevel != null) {
            // Enter at the start of a heading: the heading moves down with its text, the row above
            // becomes a paragraph.
            tailBlock = tailBlock.copy(kind = block.kind)
            headBlock = headBlock.copy(kind = DocBlockKind.Paragraph, openTag = null)
        }
        // Line-stack expansion: the tail's "\n"-separated lines each become their own block
        // (headings/code flatten to paragraphs).
        val lines = tail.lines()
        val tailBlocks = mutableListOf<DocBlock>()
        for ((n, lineText) in lines.withIndex()) {
            if (n == 0) tailBlocks.add(tailBlock.copy(text = lineText))
            else {
                // Lines after the first keep the list info, but code and heading kinds become
                // paragraphs.
                val kind = if (tailBlock.kind == DocBlockKind.Code || tailBlock.kind.headingLevel != null) DocBlockKind.Paragraph else tailBlock.kind
                tailBlocks.add(DocBlock(kind = kind, list = tailBlock.list, text = lineText))
            }
        }
        // A one-line tail puts the caret at the start of the new block. A multi-line paste puts it
        // at the end of the last line.
        focusCaret = if (lines.size > 1) DocCaret.End else DocCaret.Start; focusNonce += 1
        focusId = tailBlocks.last().id // the last expanded line stays focused
        // The head replaces the original at index i, and the tail blocks follow it in order.
        val b = blocks.toMutableList(); b[i] = headBlock; b.addAll(i + 1, tailBlocks); setBlocks(b)
        Haptic.light(); changed()
    }

    /** Backspace at the start: a list item, heading, quote, code or callout first turns back into
     *  text (or outdents); a divider or image above is deleted; a text block merges into the
     *  previous text block; anything else is dropped when empty. */
    fun mergeBackward(id: String) {
        val i = index(id) ?: return
        val block = blocks[i]
        // A nested list item outdents; every other styled block becomes text. Both use their
        // default checkpoint.
        if (block.list != null || block.kind.headingLevel != null || block.kind == DocBlockKind.Quote || block.kind == DocBlockKind.Code || block.kind == DocBlockKind.Callout) {
            if (block.list != null && block.list.depth > 0) outdent(id) else convert(id, DocBlockStyle.Text)
            focusCaret = DocCaret.Start; focusNonce += 1
            Haptic.selection(); return
        }
        // The first block has nothing above it, so Backspace there does nothing.
        if (i == 0) return
        val prev = blocks[i - 1]
        checkpoint()
        // The divider or image above is removed, and the current block keeps focus. The toast
        // offers undo.
        if (prev.kind == DocBlockKind.Divider || prev.kind == DocBlockKind.Image) {
            val b = blocks.toMutableList(); b.removeAt(i - 1); setBlocks(b)
            focusCaret = DocCaret.Start; focusNonce += 1
            focusId = id // stay on this block
            Haptic.light(); showToast("Block deleted", undo = true); structureChanged(); return
        }
        // The caret lands at the join. For example, "abc" merged with "de" gives "abcde" with the
        // caret at offset 3.
        if (prev.kind.isText && prev.kind != DocBlockKind.Code) {
            val joinAt = prev.text.plain.length
            val merged = prev.copy(text = prev.text + block.text, dirty = true)
            focusCaret = DocCaret.Offset(joinAt); focusNonce += 1
            focusId = merged.id
            val b = blocks.toMutableList(); b[i - 1] = merged; b.removeAt(i); setBlocks(b)
            Haptic.light(); structureChanged(); return
        }
        // Reached when the block above is neither text nor a divider or image. The current block
        // is removed only if it is empty.
        if (block.text.isEmpty) {
            val b = blocks.toMutableList(); b.removeAt(i); setBlocks(b)
            focusId = null; structureChanged()
        }
    }

    /** Leaves a block: it keeps `keeping`, and a fresh paragraph below takes the focus. */
    fun exitBlock(id: String, keeping: DocRichText) {
        val i = index(id) ?: return
        checkpoint()
        val fresh = DocBlock(kind = DocBlockKind.Paragraph)
        focusCaret = DocCaret.Start; focusNonce += 1
        focusId = fresh.id
        val b = blocks.toMutableList()
        b[i] = blocks[i].copy(text = keeping, dirty = true)
        b.add(i + 1, fresh); setBlocks(b)
        changed()
    }

    /** Step focus to the nearest previous (-1) / next (+1) text row, landing the caret sensibly.
     *  The page-title row participates, so the caret can move up into the title. */
    fun moveFocus(from: String, step: Int) {
        if (from == TITLE_ID) {
            if (step > 0) blocks.firstOrNull { it.kind.isText }?.let { focus(it.id, DocCaret.Start) }
            return // up from the title: nothing above it
        }
        val start = index(from) ?: return
        if (start == 0 && step < 0) { focus(TITLE_ID, DocCaret.End); return } // caret lands at the title's end
        // The hidden set is computed once here rather than on every iteration of the loop.
        val hidden = hiddenIds // never focus a row folded away
        var j = start + step
        while (j in blocks.indices) {
            if (blocks[j].kind.isText && blocks[j].id !in hidden) {
                focus(blocks[j].id, if (step > 0) DocCaret.Start else DocCaret.End); return
            }
            j += step
        }
    }

    /**
     * Focus is cleared only if it was on the removed block. structureChanged then schedules a
     * delete if a page link was removed.
     */
    fun delete(id: String) {
        val i = index(id) ?: return
        checkpoint()
        val kind = blocks[i].kind
        if (focusId == id) focusId = null
        val b = blocks.toMutableList(); b.removeAt(i); setBlocks(b)
        structureChanged()
        showToast(if (kind == DocBlockKind.PageLink) "Page deleted" else "Deleted", undo = true)
    }

    /**
     * Page links are not duplicated. The copy is built with the DocBlock constructor rather than
     * block.copy, without passing block.id. Numbering is cleared, and list copies are marked
     * dirty.
     */
    fun duplicate(id: String) {
        val i = index(id) ?: return
        val block = blocks[i]
        if (block.kind == DocBlockKind.PageLink) return
        checkpoint()
        val copy = DocBlock(
            kind = block.kind, text = block.text,
            list = block.list?.copy(start = null, number = null),
            openTag = block.openTag, codeOpen = block.codeOpen, attrs = block.attrs,
            original = block.original, dirty = block.dirty || block.list != null,
        )
        val b = blocks.toMutableList(); b.add(i + 1, copy); setBlocks(b)
        Haptic.success(); changed()
    }

    /**
     * A positive by moves the block down and a negative one moves it up. Moves past either end are
     * ignored.
     */
    fun move(id: String, by: Int) {
        val from = index(id) ?: return
        val to = from + by
        if (to !in blocks.indices) return
        checkpoint()
        val b = blocks.toMutableList(); val item = b.removeAt(from); b.add(to, item); setBlocks(b)
        // The moved item takes its list root and depth from its new neighbours.
        settleList(id)
        Haptic.selection(); changed()
    }

    /** Turns a block into another style; list styles keep the block's list, or join a neighbour's. */
    fun convert(id: String, style: DocBlockStyle, checkpointFirst: Boolean = true) {
        val i = index(id) ?: return
        if (checkpointFirst) checkpoint()
        var next = blocks[i].copy(openTag = null, dirty = true)
        val list = next.list
        // An existing list keeps its root and depth and only changes kind. A non-list block joins
        // a neighbour's list through adoptRoot.
        fun listInfo(kind: DocListKind): DocListInfo =
            list?.copy(kind = kind) ?: DocListInfo(kind = kind, rootId = adoptRoot(kind, i))
        // Code text carries no marks.
        if (next.kind == DocBlockKind.Code) next = next.copy(text = DocRichText(next.text.plain))
        next = when (style) {
            DocBlockStyle.Text -> next.copy(kind = DocBlockKind.Paragraph, list = null)
            DocBlockStyle.Heading1 -> next.copy(kind = DocBlockKind.Heading1, list = null)
            DocBlockStyle.Heading2 -> next.copy(kind = DocBlockKind.Heading2, list = null)
            DocBlockStyle.Heading3 -> next.copy(kind = DocBlockKind.Heading3, list = null)
            DocBlockStyle.Bullet -> next.copy(kind = DocBlockKind.Paragraph, list = listInfo(DocListKind.Bullet))
            DocBlockStyle.Numbered -> next.copy(kind = DocBlockKind.Paragraph, list = listInfo(DocListKind.Ordered))
            DocBlockStyle.Todo -> next.copy(kind = DocBlockKind.Paragraph, list = listInfo(DocListKind.Task))
            DocBlockStyle.Quote -> next.copy(
                kind = if (next.kind == DocBlockKind.Callout) DocBlockKind.Callout else DocBlockKind.Quote,
                list = null,
            )
            // Entering code strips the marks and clears codeOpen.
            DocBlockStyle.Code -> next.copy(kind = DocBlockKind.Code, text = next.text.stripped, list = null, codeOpen = null)
            else -> return
        }
        // Only list items and callouts keep their prefix/suffix attributes.
        if (next.list == null && next.kind != DocBlockKind.Callout) {
            next = next.copy(attrs = next.attrs - "prefix" - "suffix")
        }
        update(i) { next }
        Haptic.selection(); changed()
    }

    /** A row converted into a list joins a neighbouring list instead of starting a new one: the row
     *  above if it has the same kind or is nested, else the row below if it has the same kind. */
    private fun adoptRoot(kind: DocListKind, index: Int): String {
        if (index > 0) {
            val above = blocks[index - 1].list
            if (above != null && (above.kind == kind || above.depth > 0)) return above.rootId
        }
        val below = blocks.getOrNull(index + 1)?.list
        if (below != null && below.kind == kind) return below.rootId
        // New roots carry a "new-" prefix followed by a random UUID.
        return "new-${UUID.randomUUID()}"
    }

    /** Typing "---" on a paragraph: the rule eats the block and a fresh paragraph takes the focus. */
    private fun replaceWithDivider(id: String) {
        val i = index(id) ?: return
        checkpoint()
        val fresh = DocBlock(kind = DocBlockKind.Paragraph)
        focusCaret = DocCaret.Start; focusNonce += 1
        focusId = fresh.id
        val b = blocks.toMutableList()
        b[i] = DocBlock(kind = DocBlockKind.Divider)
        b.add(i + 1, fresh); setBlocks(b)
        Haptic.selection(); changed()
    }

    /** Steps a todo's status forward (or back). */
    fun cycleTask(id: String, back: Boolean = false) {
        val i = index(id) ?: return
        val list = blocks[i].list ?: return
        if (list.kind != DocListKind.Task) return
        checkpoint()
        update(i) { val status = list.status; it.copy(list = list.copy(status = if (back) status.previous else status.next), dirty = true) }
        changed()
    }

    /** A list item can indent under the previous item of the same list, at most one level deeper. */
    fun canIndent(id: String): Boolean {
        val i = index(id) ?: return false
        val list = blocks[i].list ?: return false
        if (i == 0) return false
        val prev = blocks[i - 1].list ?: return false
        return prev.rootId == list.rootId && list.depth <= prev.depth
    }

    fun indent(id: String) {
        if (!canIndent(id)) return
        val i = index(id) ?: return
        checkpoint()
        update(i) { it.copy(list = it.list?.let { l -> l.copy(depth = l.depth + 1) }, dirty = true) }
        Haptic.selection(); changed()
    }

    /**
     * Depth never goes below 0. split passes checkpointFirst false because it has already recorded
     * a checkpoint.
     */
    fun outdent(id: String, checkpointFirst: Boolean = true) {
        val i = index(id) ?: return
        val list = blocks[i].list ?: return
        if (list.depth <= 0) return
        if (checkpointFirst) checkpoint()
        update(i) { it.copy(list = it.list?.let { l -> l.copy(depth = l.depth - 1) }, dirty = true) }
        Haptic.selection(); changed()
    }

    // ---- insertion ----------------------------------------------------------------------
    fun insertBlock(style: DocBlockStyle, after: String) {
        val i = index(after) ?: return
        checkpoint()
        var block = DocBlock(kind = DocBlockKind.Paragraph)
        when (style) {
            DocBlockStyle.Heading1 -> block = block.copy(kind = DocBlockKind.Heading1)
            DocBlockStyle.Heading2 -> block = block.copy(kind = DocBlockKind.Heading2)
            DocBlockStyle.Heading3 -> block = block.copy(kind = DocBlockKind.Heading3)
            DocBlockStyle.Bullet, DocBlockStyle.Numbered, DocBlockStyle.Todo -> {
                val kind = when (style) { DocBlockStyle.Bullet -> DocListKind.Bullet; DocBlockStyle.Numbered -> DocListKind.Ordered; else -> DocListKind.Task }
                val context = blocks[i].list
                val join = if (context != null && context.kind == kind) context else null
                block = block.copy(list = DocListInfo(kind = kind, depth = join?.depth ?: 0, rootId = join?.rootId ?: "new-${UUID.randomUUID()}"))
            }
            DocBlockStyle.Quote -> block = block.copy(kind = DocBlockKind.Quote)
            DocBlockStyle.Code -> block = block.copy(kind = DocBlockKind.Code)
            else -> Unit
        }
        focusCaret = DocCaret.Start; focusNonce += 1
        focusId = block.id
        val b = blocks.toMutableList(); b.add(i + 1, block); setBlocks(b)
        changed()
    }

    /** Inserts a starter table: Name / Status / Date columns and three empty rows. */
    fun insertTable(after: String) {
        val i = index(after) ?: return
        checkpoint()
        val columns = listOf(
            Triple(insertTableUid(), "Name", "text"),
            Triple(insertTableUid(), "Status", "select"),
            Triple(insertTableUid(), "Date", "date"),
        )
        // Only the Status column gets options.
        val cols = columns.joinToString(",") { (id, name, type) ->
            "{\"id\":\"$id\",\"name\":\"$name\",\"type\":\"$type\"" +
            (if (type == "select") ",\"options\":[\"To-do\",\"Doing\",\"Done\"]" else "") + "}"
        }
        // Each of the three rows maps every column id to "".
        val rows = (0 until 3).joinToString(",") {
            "{\"id\":\"${insertTableUid()}\",\"cells\":{" + columns.joinToString(",") { "\"${it.first}\":\"\"" } + "}}"
        }
        val json = "{\"columns\":[$cols],\"rows\":[$rows]}"
        insertBeside(i, after, DocBlock(
            kind = DocBlockKind.Raw, attrs = mapOf("label" to "Table", "table" to json),
            original = "<div data-table=\"${DocHTMLEntities.escapeAttribute(json)}\" data-doc-table=\"\"></div>",
            dirty = false,
        ))
    }

    fun insertDivider(after: String) {
        val i = index(after) ?: return
        checkpoint()
        insertBeside(i, after, DocBlock(kind = DocBlockKind.Divider))
    }

    /**
     * If the target row is an empty plain paragraph, the block goes before it and focus stays on
     * that row, which ends up below. Otherwise the block and a new empty paragraph are inserted
     * after the target, and the paragraph takes focus.
     */
    private fun insertBeside(i: Int, id: String, block: DocBlock) {
        val fresh = DocBlock(kind = DocBlockKind.Paragraph)
        val replaceEmpty = blocks[i].kind == DocBlockKind.Paragraph && blocks[i].list == null && blocks[i].text.isEmpty
        focusCaret = DocCaret.Start; focusNonce += 1
        focusId = if (replaceEmpty) id else fresh.id
        val b = blocks.toMutableList()
        if (replaceEmpty) b.add(i, block) else b.addAll(i + 1, listOf(block, fresh))
        setBlocks(b)
        changed()
    }

    /**
     * A null or unknown after id appends the image at the end of the document.
     */
    fun addImage(src: String, after: String? = null) {
        checkpoint()
        val position = after?.let { index(it) }?.plus(1) ?: blocks.size
        val b = blocks.toMutableList()
        b.add(position, DocBlock(kind = DocBlockKind.Image, attrs = mapOf("src" to src), dirty = false))
        setBlocks(b); Haptic.success(); changed()
    }

    /**
     * A mime containing "png" gets a .png name; any other type gets .jpg. The name includes the
     * upload time in epoch seconds. Failures show a toast instead of throwing.
     */
    suspend fun addImage(data: ByteArray, mime: String, after: String?) {
        showToast("Uploading image")
        try {
            val ext = if (mime.contains("png")) "png" else "jpg"
            val src = DocsService.uploadMedia(data, "image-${System.currentTimeMillis() / 1000}.$ext", mime)
            addImage(src, after)
        } catch (e: Exception) { showToast((e as? Api.Failure)?.message ?: "Upload failed") }
    }

    // ---- inline formatting ---------------------------------------------------------------
    fun toggleMark(id: String, mark: DocInlineMark) {
        val i = index(id) ?: return
        if (!blocks[i].kind.isText || blocks[i].kind == DocBlockKind.Code) return
        checkpoint()
        update(i) { it.copy(text = it.text.toggle(mark), dirty = true) }
        Haptic.selection(); changed()
    }
    /** Marks only the selected range; an empty selection marks the whole block. */
    fun toggleMark(id: String, mark: DocInlineMark, from: Int, to: Int) {
        val i = index(id) ?: return
        if (!blocks[i].kind.isText || blocks[i].kind == DocBlockKind.Code) return
        // An empty or reversed range falls back to toggling the whole block.
        if (from >= to) return toggleMark(id, mark)
        checkpoint()
        update(i) { it.copy(text = it.text.toggle(mark, from, to), dirty = true) }
        Haptic.selection(); changed()
    }

    // ---- pages -------------------------------------------------------------------------
    suspend fun addPage(after: String? = null): String? {
        val parent = docId ?: return null
        val pageId = UUID.randomUUID().toString().lowercase()
        checkpoint()
        val position = after?.let { index(it) }?.plus(1) ?: blocks.size
        val b = blocks.toMutableList()
        b.add(position, DocBlock(kind = DocBlockKind.PageLink, attrs = mapOf("docId" to pageId, "title" to "Untitled"), dirty = false))
        setBlocks(b)
        pageIds = pageIds + pageId
        try { DocsService.create(pageId, parent) } catch (_: Exception) { showToast("Could not create page"); return null }
        try { persist() } catch (_: Exception) { showToast("Could not create page"); return null }
        return pageId
    }

    /** Reads the sub-page links' titles and icons again, as load does: a sub-page left at once saves its title after this page has loaded. */
    suspend fun refreshPageLinks() {
        if (pageIds.isEmpty()) return
        val fresh = DocReader.read(DocsService.hydratePageLinks(html)).blocks.filter { it.pageId != null }.associateBy { it.pageId }
        val unsaved = html != lastSaved.second
        setBlocks(blocks.map { b -> fresh[b.pageId]?.takeIf { it.attrs != b.attrs }?.let { b.copy(attrs = it.attrs, original = it.original) } ?: b })
        if (!unsaved) lastSaved = lastSaved.copy(second = html)
    }

    /** Title-row Enter with a tail: the tail becomes the first body block; an already-empty first
     *  row is reused so Enter twice lands a single empty row. */
    fun splitTitle(head: String, tail: DocRichText) {
        updateTitle(head)
        val first = blocks.firstOrNull()
        if (first != null && first.kind == DocBlockKind.Paragraph && first.list == null && first.text.isEmpty) {
            if (!tail.isEmpty) update(0) { it.copy(text = tail, dirty = true) }
            focus(first.id, DocCaret.Start)
        } else {
            val block = DocBlock(kind = DocBlockKind.Paragraph, text = tail)
            focusCaret = DocCaret.Start; focusNonce += 1
            focusId = block.id
            setBlocks(listOf(block) + blocks)
        }
        changed()
    }

    /** Land in the first body row if it's an empty paragraph, else create one at the top. */
    fun ensureFirstRow() {
        val first = blocks.firstOrNull()
        if (first != null && first.kind == DocBlockKind.Paragraph && first.list == null && first.text.isEmpty) {
            focus(first.id, DocCaret.Start); return
        }
        val block = DocBlock(kind = DocBlockKind.Paragraph)
        focus(block.id, DocCaret.Start)
        setBlocks(listOf(block) + blocks); changed()
    }

    /** Reuse the last row if it's an empty paragraph, else append one. */
    fun appendEmptyRowAndFocus() {
        val last = blocks.lastOrNull()
        if (last != null && last.kind == DocBlockKind.Paragraph && last.list == null && last.text.isEmpty) {
            focus(last.id, DocCaret.Start); return
        }
        checkpoint()
        val block = DocBlock(kind = DocBlockKind.Paragraph)
        setBlocks(blocks + block)
        focus(block.id, DocCaret.Start)
    }

    /** Normalize a list block's root/depth from its neighbours after a move. */
    private fun settleList(id: String) {
        val i = index(id) ?: return
        val current = blocks[i].list ?: return
        val above = blocks.getOrNull(i - 1)?.list
        val below = blocks.getOrNull(i + 1)?.list
        val updated = when {
            above != null && (above.kind == current.kind || above.depth > 0) ->
                current.copy(depth = minOf(current.depth, above.depth + 1), rootId = above.rootId)
            below != null && below.kind == current.kind && below.depth == 0 ->
                current.copy(depth = 0, rootId = below.rootId)
            else -> current.copy(depth = 0, rootId = "new-${UUID.randomUUID()}")
        }
        if (updated != blocks[i].list) update(i) { it.copy(list = updated, dirty = true) }
    }

    // ---- move to page ----------------------------------------------------------------------
    suspend fun moveTo(id: String, target: String, title: String) {
        val i = index(id) ?: return
        val block = blocks[i].copy(dirty = true)
        val html = if (block.list != null) DocWriter.writeList(listOf(block.copy(list = block.list.copy(depth = 0, rootId = "move"))))
                   else DocWriter.write(block)
        try { DocsService.append(target, html) } catch (_: Exception) { showToast("Could not move to that page"); return }
        block.pageId?.let { p ->
            movedPages.add(p)
            // A reparent failure is ignored; the block is still removed from this page.
            try { DocsService.save(p, parentId = true to target, origin = origin) } catch (_: Throwable) {}
        }
        checkpoint()
        val b = blocks.toMutableList(); b.removeAt(i); setBlocks(b)
        structureChanged(); showToast("Moved to $title")
    }

    // ---- structure (collapse + numbering) ---------------------------------------------------

    /** IDs folded away (children under a collapsed heading). */
    val hiddenIds: Set<String>
        get() {
            if (folded.isEmpty()) return emptySet()
            val hidden = mutableSetOf<String>()
            var barrier: Int? = null
            for (block in blocks) {
                val level = block.kind.headingLevel
                if (level != null) {
                    // A deeper heading inside a folded section is hidden. Any other heading ends
                    // the section and starts a new one if it is itself folded.
                    if (barrier != null && level > barrier) hidden.add(block.id)
                    else barrier = if (block.id in folded) level else null
                } else if (barrier != null) hidden.add(block.id)
            }
            return hidden
        }

    /**
     * Fold state is not recorded for undo and is not saved.
     */
    fun toggleFold(id: String) {
        Haptic.selection()
        folded = if (id in folded) folded - id else folded + id
    }

    /** Live numbering for numbered-list blocks — counts per root + depth, resets at any non-list
     *  block, honours a `start` attribute on the list's opening tag. */
    val numbers: Map<String, Int>
        get() {
            val out = mutableMapOf<String, Int>()
            var prevRoot: String? = null
            var counters = mutableMapOf<Int, Int>()
            for (block in blocks) {
                val list = block.list
                if (list == null) { prevRoot = null; counters = mutableMapOf(); continue }
                if (list.rootId != prevRoot) counters = mutableMapOf()
                prevRoot = list.rootId
                // Returning to a shallower depth drops the deeper counters, so the next nested run
                // starts from its own start again.
                counters.keys.filter { it > list.depth }.forEach { counters.remove(it) }
                // A bullet or task item at this depth breaks the count, so the next numbered item
                // there restarts.
                if (list.kind != DocListKind.Ordered) { counters.remove(list.depth); continue }
                val listOpen = list.listOpen
                // For example, listOpen `<ol start="3">` gives start 3. With no match or no
                // listOpen, start is 1.
                val start = if (listOpen != null) """start="(\d+)"""".toRegex().find(listOpen)?.groupValues?.get(1)?.toIntOrNull() ?: 1 else 1
                // With start 3, the first item at this depth gets 3, and the next gets 4.
                val n = (counters[list.depth] ?: (start - 1)) + 1
                counters[list.depth] = n
                out[block.id] = n
            }
            return out
        }

    // ---- page ids + deletion ------------------------------------------------------------
    private fun currentPageIds(): Set<String> = blocks.mapNotNull { it.pageId }.filter { it.isNotEmpty() }.toSet()

    /**
     * Schedules a delete for each page link that disappeared since the last reconcile. Links that
     * came back cancel their pending delete, or are restored if the delete already ran.
     */
    private fun reconcilePages() {
        val current = currentPageIds()
        for (id in pageIds - current) {
            if (pendingPageDeletes[id] == null && !movedPages.remove(id)) {
                // The 600 ms delay gives an undo a chance to cancel the delete. Delete errors are
                // swallowed.
                pendingPageDeletes[id] = scope.launch { delay(600); pendingPageDeletes.remove(id); deletedPages.add(id); runCatching { DocsService.delete(id) } }
            }
        }
        for (id in current) {
            val pending = pendingPageDeletes.remove(id)
            if (pending != null) { pending.cancel(); continue }
            if (deletedPages.remove(id)) scope.launch { runCatching { DocsService.restore(id) } }
        }
        pageIds = current
    }

    // ---- star / link / delete ----------------------------------------------------------
    suspend fun toggleStar() {
        val id = docId ?: return
        starred = !starred; Haptic.success()
        try { DocsService.setStarred(id, starred) } catch (_: Exception) { starred = !starred; showToast("Could not update star") }
    }

    /** Marks or unmarks this page as a template; reverts on failure. */
    suspend fun toggleTemplate() {
        val id = docId ?: return
        isTemplate = !isTemplate
        try { DocsService.setTemplate(id, isTemplate) } catch (_: Exception) { isTemplate = !isTemplate }
    }

    /** Makes this page the home page, reports whether it moved, and refreshes the crumbs. */
    suspend fun moveToHome() {
        val id = docId ?: return
        try {
            val moved = DocsService.moveToHome(id)
            showToast(if (moved) "Moved to your home page" else "Already on your home page")
            crumbs = DocsService.breadcrumbs(id)
        } catch (e: Exception) { showToast((e as? Api.Failure)?.message ?: "Could not move to home page") }
    }

    /**
     * Home cannot be deleted. The pending debounced save is cancelled first so it can't run after
     * the delete.
     */
    suspend fun deletePage(): Boolean {
        val id = docId ?: return false
        if (isHome) return false
        saveJob?.cancel()
        return try { DocsService.delete(id); true } catch (_: Exception) { showToast("Could not delete doc"); false }
    }

    /**
     * The home page, or a store with no id yet, gets the docs root. Any other page appends its
     * docId.
     */
    val link: String get() { return "https://app.example/docs/" + (docId?.takeIf { !isHome } ?: return "https://app.example/docs") }

    /**
     * The toast clears after 3200 ms only if it is still the same toast, compared by id. A newer
     * toast keeps its own timer.
     */
    fun showToast(message: String, undo: Boolean = false) {
        val toast = DocToast(message, undo)
        this.toast = toast
        scope.launch { delay(3200); if (this@DocEditorStore.toast?.id == toast.id) this@DocEditorStore.toast = null }
    }

    companion object {
        /**
         * A pseudo block id for the title row, used by moveFocus and focus.
         */
        const val TITLE_ID = "doc-title"

        /** A 12-character id for table columns and rows. */
        private fun insertTableUid(): String =
            UUID.randomUUID().toString().replace("-", "").take(12)
    }
}
