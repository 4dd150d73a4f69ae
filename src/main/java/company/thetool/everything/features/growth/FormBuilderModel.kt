package company.thetool.everything.features.growth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.data.Db
import company.thetool.everything.features.settings.SettingsDB
import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.ui.kit.Haptic
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Loaded state and editing operations for one form: title, blocks, publish
 * state and debounced saves.
 */
class FormBuilderModel(val id: String) {

    /**
     * How the block list was rebuilt from stored html + definition. [Paired]: the
     * html blocks and definition entries have the same kinds, one-to-one.
     * [DefinitionOnly]: no html, only a definition. [ReadOnlyOrder]: html and
     * definition disagree — reorder/add/delete disabled.
     */
    enum class Mode { Paired, DefinitionOnly, ReadOnlyOrder }

    companion object {
        /** Bumped when a title save lands, so the forms list, which may have loaded before it, loads again. */
        var titlesSaved by mutableIntStateOf(0)
    }

    var title by mutableStateOf("")
    var blocks by mutableStateOf<List<FBBlock>>(emptyList())
    var mode by mutableStateOf(Mode.Paired)
    var loaded by mutableStateOf(false)
    var found by mutableStateOf(false)
    var published by mutableStateOf(false)
    var shareToken by mutableStateOf("")

    private var savedTitle = ""
    var isPublic = false
    private var rawHtml = ""
    private var rawDefinition: List<JSONObject> = emptyList()
    private var saveJob: Job? = null
    private var titleJob: Job? = null

    val publicUrl: String?
        get() = if (shareToken.isNotEmpty()) "https://forms.example/f/$shareToken" else null

    /** A block the designer can add. */
    sealed class Add {
        class Field(val type: String) : Add()
        class Heading(val text: String) : Add()
        class Paragraph(val text: String) : Add()
        class Image(val url: String) : Add()
        class Button(val label: String) : Add()
        object Columns : Add()
    }

    /** Fetch + parse the stored form state. */
    suspend fun load() {
        // Any query or parse failure counts as not found. In that case found stays false and the
        // block list stays empty.
        val json = runCatching {
            SettingsDB.first(
                Db.from("forms")
                    .select("title, content_html, definition, status, is_public, share_token")
                    .eq("id", id)
                    .isNull("deleted_at")
                    .limit(1)
            )
        }.getOrNull()
        if (json == null) {
            loaded = true
            return
        }

        found = true
        title = json["title"].text ?: ""
        savedTitle = title
        published = json["status"].text == "published"
        isPublic = json["is_public"].isTrue
        shareToken = json["share_token"].text ?: ""
        rawHtml = json["content_html"].string ?: ""
        rawDefinition = runCatching {
            // A malformed definition becomes an empty list, and entries that are not objects are
            // dropped.
            val arr = org.json.JSONArray(json["definition"].toString())
            (0 until arr.length()).mapNotNull { idx -> arr.optJSONObject(idx) }
        }.getOrDefault(emptyList())
        build()
        loaded = true
    }

    private fun build() {
        // Group top-level html nodes: an empty paragraph is appended to the previous
        // block, or prepended to the next one when no block precedes it.
        val forms = mutableListOf<String>()
        var lead = ""
        for (node in FBHTML.topLevel(rawHtml)) {
            if (FBHTML.isEmptyParagraph(node)) {
                if (forms.isEmpty()) lead += node else forms[forms.lastIndex] = forms.last() + node
            } else {
                forms += lead + node
                lead = ""
            }
        }

        // With no html and no definition, both kind lists are empty and match, so the form loads
        // as Paired with no blocks.
        if (forms.isEmpty() && rawDefinition.isNotEmpty()) {
            mode = Mode.DefinitionOnly
            blocks = rawDefinition.map { FBBlock(html = null, def = it, kind = kindOf(it)) }
            return
        }

        val htmlKinds = forms.map { FBHTML.kind(it) }
        val defKinds = rawDefinition.map { it.optString("kind") }
        // Kinds must match in order and count. For example, html kinds [field, button] against
        // definition kinds [field] falls to ReadOnlyOrder.
        if (htmlKinds == defKinds) {
            mode = Mode.Paired
            blocks = forms.mapIndexed { i, html ->
                FBBlock(html = html, def = rawDefinition[i], kind = kindOf(html, rawDefinition[i]))
            }
        } else {
            // Blocks here carry def = null. save() rebuilds the definition from rawDefinition
            // instead of from the blocks.
            mode = Mode.ReadOnlyOrder
            blocks = forms.map { html ->
                FBBlock(html = html, def = null, kind = kindOf(html, null))
            }
        }
    }

    /** Kind from the html fragment, taking the button label and title text from the definition when set. */
    private fun kindOf(html: String, def: JSONObject?): FBKind = when (FBHTML.kind(html)) {
        "row" -> FBKind.Row(FBHTML.fieldTags(html).map { FBField.fromTag(it) })
        "button" -> FBKind.Button(def?.optString("label")?.ifEmpty { null } ?: "Submit")
        "field" -> {
            // With no field tag found inside, the whole fragment is parsed as the field.
            FBKind.Field(FBHTML.fieldTags(html).firstOrNull()?.let { FBField.fromTag(it) } ?: FBField.fromTag(html))
        }
        "title" -> FBKind.Title(def?.optString("text")?.ifEmpty { null } ?: FBHTML.text(html))
        else -> FBKind.Text(FBHTML.text(html))
    }

    /** Kind from the stored definition alone (DefinitionOnly mode). */
    private fun kindOf(def: JSONObject): FBKind = when (def.optString("kind")) {
        "row" -> FBKind.Row(rowFields(def))
        "button" -> FBKind.Button(def.optString("label").ifEmpty { "Submit" })
        "field" -> FBKind.Field(fieldFromDef(def))
        "title" -> FBKind.Title(def.optString("text"))
        else -> FBKind.Text(FBHTML.text(def.optString("html")))
    }

    // ── Persistence ───────────────────────────────────────────────────────

    /** Debounced rename — saves ~0.6s after the last keystroke, normalising blank to "Untitled form". */
    fun titleChanged(scope: CoroutineScope) {
        // Nothing is saved before load finishes or while the title matches the last saved one.
        if (!loaded || title == savedTitle) return
        titleJob?.cancel()
        titleJob = scope.launch {
            delay(600)
            val trimmed = title.trim()
            try {
                // A blank title is stored as "Untitled form", but the local title stays blank.
                SettingsHTTP.patch("/api/forms/$id", mapOf("title" to trimmed.ifEmpty { "Untitled form" }))
                // This records the untrimmed text, so the check at the top compares against what
                // the field shows.
                savedTitle = title
                titlesSaved++
            } catch (e: Exception) {
                if (e !is CancellationException) GrowthToasts.show("Couldn't rename the form", error = true)
            }
        }
    }

    /** Publish / unpublish; never unshares. */
    suspend fun togglePublish() {
        val next = !published
        Haptic.selection()
        // This is an optimistic update; it is reverted in the catch block if the request fails.
        published = next
        try {
            SettingsHTTP.patch(
                "/api/forms/$id",
                mapOf("status" to (if (next) "published" else "draft"), "is_public" to (next || isPublic)),
            )
            // The local flag is updated only after the server accepts the change.
            if (next) isPublic = true
            GrowthToasts.show(if (next) "Published" else "Moved to drafts")
        } catch (_: Exception) {
            published = !next
            GrowthToasts.show("Couldn't update the form", error = true)
        }
    }

    /** Deletes the form. Returns true on success. */
    suspend fun delete(): Boolean {
        return try {
            SettingsHTTP.delete("/api/forms/$id")
            titleJob?.cancel(); saveJob?.cancel() // a deleted form takes no rename or block save still waiting
            true
        } catch (_: Exception) {
            GrowthToasts.show("Couldn't delete the form", error = true)
            false
        }
    }

    // ── Editing operations ────────────────────────────────────────────────

    /** Replace a field block via the Properties panel, rewriting its html + def in place and scheduling a save. */
    fun update(f: FBField, scope: CoroutineScope) {
        blocks = blocks.map { b ->
            when (val k = b.kind) {
                is FBKind.Field -> if (k.f.key == f.key) {
                    // The block is copied: the page skips a block object it has drawn, so only a
                    // new one shows the change.
                    FBBlock(b.html, b.def, b.kind).apply {
                        kind = FBKind.Field(f)
                        html?.let { html = FBHTML.replaceField(it, f.key, f.tag) }
                        // A field block's definition is rebuilt from the field. A row's definition
                        // is patched only at the matching key, so its other columns stay as
                        // stored.
                        def?.let { def = block(f, it) }
                    }
                } else b
                is FBKind.Row -> if (k.fields.any { it.key == f.key }) {
                    val newFields = k.fields.map { if (it.key == f.key) f else it }
                    FBBlock(b.html, b.def, b.kind).apply {
                        kind = FBKind.Row(newFields)
                        html?.let { html = FBHTML.replaceField(it, f.key, f.tag) }
                        def?.let { def = patchDef(it, mapOf(f.key to f)) }
                    }
                } else b
                else -> b
            }
        }
        scheduleSave(scope)
    }

    /** Keys taken by field blocks and row fields. */
    private val takenKeys: Set<String>
        get() = blocks.flatMap { b ->
            when (val k = b.kind) {
                is FBKind.Field -> listOf(k.f.key)
                is FBKind.Row -> k.fields.map { it.key }
                else -> emptyList()
            }
        }.toSet()

    /** Designer-added block, spliced above a trailing button so it stays last. */
    fun add(kind: Add, scope: CoroutineScope) {
        if (mode == Mode.ReadOnlyOrder) return
        // In DefinitionOnly, new blocks get no html, because save() writes only the definition in
        // that mode. In Paired they get both, which keeps html and definition one-to-one.
        val editable = mode == Mode.Paired

        val block: FBBlock = when (kind) {
            is Add.Field -> {
                val base = FBField.defaultLabel[kind.type] ?: "field"
                val slug = FBHTML.slug(base)
                var key = slug
                var n = 2
                // takenKeys is recomputed on each check. If "email" is taken, this tries
                // "email_2", then "email_3", and so on.
                while (takenKeys.contains(key)) { key = "${slug}_$n"; n++ }
                val f = FBField.new(kind.type, key)
                FBBlock(html = if (editable) f.tag else null, def = block(f, null), kind = FBKind.Field(f))
            }
            is Add.Heading, is Add.Paragraph -> {
                val text: String
                val tag: String
                if (kind is Add.Heading) { text = kind.text; tag = "h2" } else { text = (kind as Add.Paragraph).text; tag = "p" }
                val html = "<$tag>${FBHTML.escapeText(text)}</$tag>"
                FBBlock(
                    html = if (editable) html else null,
                    def = JSONObject().put("kind", "content").put("html", html),
                    kind = FBKind.Text(text),
                )
            }
            is Add.Image -> {
                val html = "<img src=\"${FBHTML.escapeAttr(kind.url)}\">"
                FBBlock(
                    html = if (editable) html else null,
                    def = JSONObject().put("kind", "content").put("html", html),
                    kind = FBKind.Text(""),
                )
            }
            is Add.Button -> {
                // Only one button is allowed. It goes at the end and returns early, which skips
                // the insert-above-button step below.
                if (blocks.any { it.kind is FBKind.Button }) return // a form has one
                val html = "<div data-label=\"${FBHTML.escapeAttr(kind.label)}\" data-form-button=\"\"></div>"
                val b = FBBlock(
                    html = if (editable) html else null,
                    def = JSONObject().put("kind", "button").put("label", kind.label),
                    kind = FBKind.Button(kind.label),
                )
                blocks = blocks + b
                scheduleSave(scope)
                return
            }
            Add.Columns -> {
                // Two new text fields with unused keys, side by side in one row.
                val keys = takenKeys.toMutableSet()
                val fields = mutableListOf<FBField>()
                repeat(2) {
                    var key = "text"
                    var n = 2
                    while (keys.contains(key)) { key = "text_$n"; n++ }
                    keys += key
                    fields += FBField.new("text", key)
                }
                val html = "<div data-columns=\"\" class=\"doc-columns\">" +
                    fields.joinToString("") { "<div data-column=\"\">${it.tag}</div>" } +
                    "</div>"
                val columns = fields.map { f ->
                    JSONObject().put("width", JSONObject.NULL).put("blocks", org.json.JSONArray().put(block(f, null)))
                }
                val def = JSONObject().put("kind", "row").put("columns", org.json.JSONArray(columns))
                FBBlock(html = if (editable) html else null, def = def, kind = FBKind.Row(fields))
            }
        }

        // Keep a trailing button last: insert above it.
        val last = blocks.lastOrNull()
        // For example, with 3 blocks and a trailing button, the new block goes in at index 2. With
        // no blocks, it goes in at 0.
        val insert = if (last?.kind is FBKind.Button) blocks.size - 1 else blocks.size
        blocks = blocks.toMutableList().apply { add(maxOf(0, insert), block) }
        scheduleSave(scope)
    }

    /** Reorder = swap with the block at offset d. */
    fun move(i: Int, d: Int, scope: CoroutineScope) {
        if (mode == Mode.ReadOnlyOrder) return
        val j = i + d
        if (j < 0 || j >= blocks.size) return
        blocks = blocks.toMutableList().apply { val t = this[i]; this[i] = this[j]; this[j] = t }
        scheduleSave(scope)
    }

    fun renameButton(label: String, scope: CoroutineScope) {
        val trimmed = label.trim()
        val idx = blocks.indexOfFirst { it.kind is FBKind.Button }
        if (trimmed.isEmpty() || idx < 0) return
        val b = blocks[idx].let { FBBlock(it.html, it.def, it.kind) }
        b.kind = FBKind.Button(trimmed)
        b.html?.let {
            // This rewrites every data-label attribute in the fragment, not just the first.
            b.html = Regex("""data-label="[^"]*"""").replace(it, "data-label=\"${FBHTML.escapeAttr(trimmed)}\"")
        }
        // The definition JSON is changed in place. In ReadOnlyOrder def is null, so the new label
        // reaches only content_html.
        b.def?.put("label", trimmed)
        blocks = blocks.toMutableList().also { it[idx] = b } // a new block object, so the page draws it again
        scheduleSave(scope)
    }

    fun remove(i: Int, scope: CoroutineScope) {
        if (mode == Mode.ReadOnlyOrder) return
        if (i < 0 || i >= blocks.size) return
        blocks = blocks.filterIndexed { idx, _ -> idx != i }
        scheduleSave(scope)
    }

    // ── Persist ───────────────────────────────────────────────────────────

    /** Debounce ~0.8s after the last edit. */
    private fun scheduleSave(scope: CoroutineScope) {
        // Each edit restarts the 800 ms wait. Only the last edit's timer runs save(), which sends
        // the blocks as they are at that moment.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(800)
            save()
        }
    }

    private suspend fun save() {
        val body = linkedMapOf<String, Any>()
        when (mode) {
            Mode.Paired -> {
                body["content_html"] = blocks.mapNotNull { it.html }.joinToString("")
                body["definition"] = org.json.JSONArray(blocks.mapNotNull { it.def })
            }
            Mode.DefinitionOnly -> {
                // content_html is left out, so the stored html is not overwritten.
                body["definition"] = org.json.JSONArray(blocks.mapNotNull { it.def })
            }
            Mode.ReadOnlyOrder -> {
                body["content_html"] = blocks.mapNotNull { it.html }.joinToString("")
                val byKey = blocks.flatMap { b ->
                    when (val k = b.kind) {
                        is FBKind.Field -> listOf(k.f)
                        is FBKind.Row -> k.fields
                        else -> emptyList()
                    }
                }.associateBy { it.key }
                // In ReadOnlyOrder the stored definition keeps its own order and entries. Only
                // field properties edited here are merged back, matched by key.
                val merged = rawDefinition.map { patchDef(it, byKey) }
                body["definition"] = org.json.JSONArray(merged)
            }
        }
        try {
            SettingsHTTP.patch("/api/forms/$id", body)
        } catch (e: Exception) {
            // A save stopped by a newer edit or the form's delete (cancelled) has not failed.
            if (e !is CancellationException) GrowthToasts.show("Couldn't save the form", error = true)
        }
    }
}
