package company.thetool.everything.features.docs

/**
 * Lexes inline HTML into styled [DocInlineRun]s. Pure Kotlin — unit-testable, no Compose.
 *
 * - Inline marks (`strong b em i u s strike del code a mark sub sup span small`) become
 *   nested marks; `<br>` is a `"\n"` run carrying its raw tag.
 * - Other elements are opaque **atoms**: a text label plus the raw HTML in `atom`.
 *   Spans carrying `data-template-field` stay transparent marks; spans with other `data-`
 *   attributes or `contenteditable`, and page-link anchors, are atoms.
 */
object DocInlineHTML {

    /** Elements rendered as styled formatting marks rather than atoms. */
    val markTags = setOf(
        "strong", "b", "em", "i", "u", "s", "strike", "del", "code",
        "a", "mark", "sub", "sup", "span", "small",
    )

    /**
     * Recursive: each mark element appends itself to [marks], so a run's marks list outermost
     * first. Comments are dropped, and empty text yields no run.
     */
    fun parse(
        nodes: List<DocHTMLNode>,
        fragment: DocHTMLFragment,
        marks: List<DocInlineMark> = emptyList(),
    ): List<DocInlineRun> {
        val runs = mutableListOf<DocInlineRun>()
        for (node in nodes) {
            when (node.kind) {
                DocHTMLNode.Kind.Comment -> Unit
                DocHTMLNode.Kind.Text -> {
                    val text = DocHTMLEntities.decode(fragment.outer(node))
                    if (text.isNotEmpty()) runs += DocInlineRun(text, marks)
                }
                DocHTMLNode.Kind.Element -> when {
                    // The raw `<br>` is kept as the atom, so serializing writes the original tag
                    // back instead of the newline.
                    node.name == "br" ->
                        runs += DocInlineRun("\n", marks, atom = fragment.outer(node))
                    isMark(node) ->
                        runs += parse(node.children, fragment, marks + DocInlineMark(node.name, node.openTag))
                    else ->
                        runs += DocInlineRun(atomLabel(node, fragment), marks, atom = fragment.outer(node))
                }
            }
        }
        return runs
    }

    fun isMark(node: DocHTMLNode): Boolean = when {
        node.name !in markTags -> false
        node.name == "a" && node.has("data-page-link") -> false
        node.name == "span" -> when {
            // Checked before `contenteditable` and other `data-` attributes, so a template-field
            // span stays a mark even if it carries them.
            node.has("data-template-field") -> true
            node.has("contenteditable") -> false
            node.attributes.any { it.first.startsWith("data-") } -> false
            else -> true
        }
        else -> true
    }

    fun atomLabel(node: DocHTMLNode, fragment: DocHTMLFragment): String {
        if (node.has("data-doc-checkbox"))
            return if (node.attr("data-checked") == "true") "\u2611" else "\u2610"
        if (node.has("data-multi-select")) {
            // Collects each double-quoted string with escapes left as written: `["a","b"]` gives
            // "a, b". If none are found, the later checks apply.
            val labels = node.attr("data-values")
                ?.let { Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(it).map { m -> m.groupValues[1] }.toList() }
                .orEmpty()
            if (labels.isNotEmpty()) return labels.joinToString(", ")
        }
        if (node.has("data-status-pill")) return node.attr("data-label") ?: fragment.text(node)
        if (node.has("data-mention")) {
            (node.attr("data-mention-name") ?: node.attr("label"))?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // The placeholder glyph keeps an atom with no text visible.
        return fragment.text(node).trim('\n').ifEmpty { "\u25ab" }
    }

    /**
     * Re-serializes runs as inline HTML, keeping shared leading marks open between runs.
     * Atoms are emitted verbatim; [paragraphBreak], if given, replaces `\u0001p` atom runs.
     */
    fun serialize(runs: List<DocInlineRun>, paragraphBreak: (() -> String)? = null): String {
        val out = StringBuilder()
        var open = mutableListOf<DocInlineMark>()   // stack of currently-open marks
        fun close(upTo: Int) {
            while (open.size > upTo) out.append("</${open.removeAt(open.size - 1).tag}>")
        }
        for (run in runs) {
            // Without [paragraphBreak], this marker atom is written out verbatim like any other
            // atom.
            if (run.atom == "\u0001p" && paragraphBreak != null) {
                close(0); out.append(paragraphBreak()); continue
            }
            // Keep the common prefix of marks open and reopen only the divergent tail.
            var keep = 0
            // Marks compare by tag and raw open tag, so `<a href="x">` followed by `<a href="y">`
            // closes and reopens. [strong, em]"a" then [strong]"b" gives
            // `<strong><em>a</em>b</strong>`.
            while (keep < open.size && keep < run.marks.size && open[keep] == run.marks[keep]) keep++
            close(keep)
            for (mark in run.marks.drop(keep)) { out.append(mark.open); open += mark }
            out.append(run.atom ?: DocHTMLEntities.escapeText(run.text))
        }
        close(0)
        return out.toString()
    }
}
