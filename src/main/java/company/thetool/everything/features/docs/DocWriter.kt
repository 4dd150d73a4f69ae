package company.thetool.everything.features.docs

import kotlin.math.max
import kotlin.math.min

/**
 * The write side of the document model: untouched blocks splice back their original HTML
 * byte-for-byte, and changed blocks re-serialize through the inline writer.
 */
object DocWriter {

    // Fallback <blockquote> opener for a quote with no preserved opener.
    const val CANONICAL_QUOTE_OPEN = "<blockquote class=\"border-l-4 border-muted-foreground/30 pl-4 italic\">"

    /**
     * Serializes [doc] back to HTML. Consecutive rows of the same list are written together as one list.
     */
    fun write(doc: DocDocument): String {
        // Text before the first block is kept, so an untouched document writes back exactly as it
        // was read.
        val sb = StringBuilder(doc.leading)
        val blocks = doc.blocks
        var i = 0
        while (i < blocks.size) {
            val block = blocks[i]
            val list = block.list
            if (list == null) {
                sb.append(write(block)).append(block.trailing)
                i++
                continue
            }
            // Gather the whole contiguous run of the same list, so an untouched list splices back as one unit.
            var j = i + 1
            // The run ends at the first row without list info or with a different rootId.
            while (j < blocks.size && blocks[j].list?.rootId == list.rootId) j++
            val run = blocks.subList(i, j)
            val root = doc.lists[list.rootId]
            // A missing, reordered or edited list is rebuilt from its rows; an untouched one is copied verbatim.
            if (root == null || root.order != run.map { it.id } || run.any { it.dirty }) {
                sb.append(writeList(run))
            } else {
                sb.append(root.html) // untouched list: verbatim, opener/wrapper/order preserved
            }
            // Only the run's last row's trailing text is written; earlier rows' trailing text
            // never is.
            sb.append(run.last().trailing)
            i = j
        }
        return sb.toString()
    }

    /** Serializes a top-level [block]: its preserved original when untouched, else a rebuild. */
    fun write(block: DocBlock): String {
        val original = block.original
        // A dirty block is always rebuilt, even when its original is still present.
        if (!block.dirty && original != null) return original
        return when (block.kind) {
            DocBlockKind.Paragraph ->
                (block.openTag ?: "<p>") + DocInlineHTML.serialize(block.text.runs) + "</p>"
            DocBlockKind.Heading1, DocBlockKind.Heading2, DocBlockKind.Heading3 -> {
                // A heading kind without a level falls back to h1.
                val level = block.kind.headingLevel ?: 1
                (block.openTag ?: "<h$level>") + DocInlineHTML.serialize(block.text.runs) + "</h$level>"
            }
            // Quotes without a preserved opener fall back to the canonical one.
            DocBlockKind.Quote ->
                (block.openTag ?: CANONICAL_QUOTE_OPEN) + paragraphsHTML(block.text) + "</blockquote>"
            // Stored split into prefix / text / suffix; missing parts fall back to a fresh callout's defaults.
            DocBlockKind.Callout -> {
                val prefix = block.attrs["prefix"] as String? ?: calloutPrefix(block.attrs["icon"] as String?, block.attrs["color"] as String?)
                val suffix = block.attrs["suffix"] as String? ?: "</div></div>"
                prefix + paragraphsHTML(block.text) + suffix
            }
            // The text is raw code, so it is escaped inside the preserved or default openers.
            DocBlockKind.Code ->
                (block.openTag ?: "<pre>") + (block.codeOpen ?: "<code>") +
                    DocHTMLEntities.escapeText(block.text.plain) + "</code></pre>"
            // A dirty divider still writes its original when one exists.
            DocBlockKind.Divider -> block.original ?: "<hr>"
            // An image without preserved HTML is rebuilt from its attrs.
            DocBlockKind.Image ->
                original ?: "<img src=\"${DocHTMLEntities.escapeAttribute(block.attrs["src"] as String? ?: "")}\">"
            DocBlockKind.PageLink -> pageLinkHTML(block)
            // Preserved verbatim; a block without an original writes nothing.
            DocBlockKind.Raw -> block.original ?: ""
        }
    }

    /** Serializes [text] as `<p>` paragraphs, splitting at paragraph atoms and at `\n` inside non-atom runs. */
    fun paragraphsHTML(text: DocRichText): String {
        // Starts with one empty paragraph, so empty text still writes a single "<p></p>".
        val paragraphs = mutableListOf(mutableListOf<DocInlineRun>())
        fun add(run: DocInlineRun) { paragraphs.last() += run }
        for (run in text.runs) {
            // The paragraph atom only splits; it is never written itself.
            if (run.atom == "\u0001p") paragraphs.add(mutableListOf())
            else if (!run.isAtom && '\n' in run.text) {
                // A `\n` inside a non-atom run also starts a new paragraph.
                val parts = run.text.split('\n')
                parts.forEachIndexed { i, part ->
                    if (i > 0) paragraphs.add(mutableListOf())
                    // Empty parts are dropped but still split, so "a\n\nb" writes
                    // "<p>a</p><p></p><p>b</p>".
                    if (part.isNotEmpty()) add(DocInlineRun(part, run.marks))
                }
            } else add(run)
        }
        return paragraphs.joinToString("") { "<p>" + DocInlineHTML.serialize(it) + "</p>" }
    }

    /** A fresh callout's opener, with the icon span only for emoji icons. */
    fun calloutPrefix(iconIn: String?, color: String?): String = buildString {
        val i = iconIn.orEmpty()
        // An empty or missing icon omits data-icon entirely.
        append(if (i.isNotEmpty()) "<div data-icon=\"${DocHTMLEntities.escapeAttribute(i)}\"" else "<div")
        append(" data-color=\"${DocHTMLEntities.escapeAttribute(color ?: "gray")}\"")
        append(" data-callout=\"\" class=\"doc-callout\">")
        // A non-emoji icon stays in data-icon but gets no visible span.
        if (DocIcon.isEmoji(i)) append("<span contenteditable=\"false\" class=\"doc-callout-icon\">${DocHTMLEntities.escapeText(i)}</span>")
        append("<div class=\"doc-callout-content\">")
    }

    /**
     * A page-link card carrying the linked doc's id, title and icon.
     */
    fun pageLinkHTML(block: DocBlock): String {
        val docId = block.attrs["docId"] as String? ?: ""
        // A missing or empty title becomes "Untitled" in both the attribute and the card text.
        val title = (block.attrs["title"] as String?).orEmpty().ifEmpty { "Untitled" }
        val icon = block.attrs["icon"] as String?
        val sb = StringBuilder("<div data-doc-id=\"${DocHTMLEntities.escapeAttribute(docId)}\" data-page-title=\"${DocHTMLEntities.escapeAttribute(title)}\"")
        if (!icon.isNullOrEmpty()) sb.append(" data-page-icon=\"${DocHTMLEntities.escapeAttribute(icon)}\"")
        sb.append(" data-page-link=\"\" class=\"page-link-card\">")
        // Any non-emoji icon shows the default page glyph instead.
        val glyph = if (icon != null && DocIcon.isEmoji(icon)) icon else "📄"
        sb.append(DocHTMLEntities.escapeText("$glyph $title")).append("</div>")
        return sb.toString()
    }

    /**
     * Rebuilds a run of list rows as nested lists, clamping each row's depth.
     */
    fun writeList(rows: List<DocBlock>): String {
        // Clamped depth per row: the first row is at depth 0, every later one at most one below the
        // row before it.
        val depths = ArrayList<Int>(rows.size)
        for ((i, row) in rows.withIndex()) {
            // Negative depths count as 0.
            val rowDepth = max(0, row.list?.depth ?: 0)
            // Example: depths 0, 3, 1, 5 become 0, 1, 1, 2.
            depths += if (i == 0) 0 else min(rowDepth, depths[i - 1] + 1)
        }
        // A one-element array, so every recursive call advances the same shared position.
        val cursor = intArrayOf(0)
        val sb = StringBuilder()
        // Each call writes one top-level list; a kind change at depth 0 starts a sibling list.
        while (cursor[0] < rows.size) sb.append(list(rows, depths, cursor, 0))
        return sb.toString()
    }

    /** Writes one list at [depth] starting at `cursor[0]`, nesting deeper rows inside their parent item's `<li>`. */
    private fun list(rows: List<DocBlock>, depths: List<Int>, cursor: IntArray, depth: Int): String {
        // A row without list info is skipped but still advances the cursor, so the loops always
        // finish.
        val info = rows[cursor[0]].list ?: run { cursor[0]++; return "" }
        val kind = info.kind
        // A row whose kind changed gets the canonical opener, not the one it arrived with.
        val ownOpen = if (info.originalKind != kind) kind.canonicalOpen else info.listOpen ?: kind.canonicalOpen
        val sb = StringBuilder(ownOpen)
        // Stops at a shallower row or a row of another kind at this depth; the caller then opens a
        // new list.
        while (cursor[0] < rows.size && depths[cursor[0]] == depth && rows[cursor[0]].list?.kind == kind) {
            val item = rows[cursor[0]]
            val attached = item.list!!
            // Advance before recursing so the children start after this item.
            cursor[0]++
            // Children nest INSIDE this item's li.
            val children = StringBuilder(lead(item) + attached.tail)
            // Clamped depths rise by at most one, so every deeper row belongs at depth + 1.
            while (cursor[0] < rows.size && depths[cursor[0]] > depth) children.append(list(rows, depths, cursor, depth + 1))
            // Task items also close the content div opened in li().
            sb.append(li(attached)).append(children).append(if (kind == DocListKind.Task) "</div></li>" else "</li>")
        }
        return sb.append(kind.closeTag).toString()
    }

    /**
     * An item's `<li>` opener: the preserved one only while the item keeps the kind it arrived as.
     */
    private fun li(info: DocListInfo): String {
        val sameType = info.originalKind == info.kind
        return when (info.kind) {
            DocListKind.Task -> {
                val li = info.liOpen
                // A changed status rewrites the whole opener, so data-status and data-type are written together.
                val open = if (sameType && info.originalStatus == info.status && li != null) li
                else "<li data-status=\"${info.status.raw}\" data-type=\"taskItem\">"
                open + ((if (sameType) info.contentOpen else null) ?: "<div class=\"page-task-item-content\">")
            }
            else -> if (sameType) info.liOpen ?: "<li>" else "<li>"
        }
    }

    /** A list item's own content — preserved verbatim when untouched, else rebuilt. */
    private fun lead(row: DocBlock): String {
        val original = row.original
        if (!row.dirty && original != null) return original
        return when (row.kind) {
            DocBlockKind.PageLink -> pageLinkHTML(row)
            // Only a paragraph keeps its preserved opener; every other kind is rebuilt as a plain <p>.
            else -> ((if (row.kind == DocBlockKind.Paragraph) row.openTag else null) ?: "<p>") +
                DocInlineHTML.serialize(row.text.runs) + "</p>"
        }
    }
}
