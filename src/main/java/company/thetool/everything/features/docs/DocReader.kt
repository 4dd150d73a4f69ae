/*
 * Turns an editor HTML string into a DocDocument of blocks that each keep their source markup, so
 * unchanged parts can be written back as they were. read parses the string once and walks its
 * top-level roots. Blank roots become trailing text, ul/ol roots are flattened by listRows into
 * one row block per li, and every other root goes through block. Any shape the reader does not
 * recognise becomes a Raw block whose preview fields come from rawPreview. listRows and the
 * helpers it uses return null on an unexpected shape, and the caller then falls back to a plainer
 * form.
 */
package company.thetool.everything.features.docs

// Reads the editor's HTML into an editable document model.
object DocReader {
    fun read(html: String): DocDocument {
        val fragment = DocHTMLParser.parse(html)
        val blocks = mutableListOf<DocBlock>()
        val originals = mutableMapOf<String, DocOriginalList>()
        // Pre-incremented before listRows runs, so the first list root is "list-1", and a list
        // that is rejected still uses up a number.
        var listIndex = 0
        var trailing = ""

        for (root in fragment.roots) {
            if (fragment.isBlank(root)) {
                // Blank markup between roots is kept rather than dropped, so the document's text
                // is not lost.
                trailing = attachTrailing(blocks, trailing, fragment.outer(root))
                continue
            }
            if (root.kind == DocHTMLNode.Kind.Element && (root.name == "ul" || root.name == "ol")) {
                val rootId = "list-${++listIndex}"
                val rows = listRows(root, 0, rootId, fragment)
                // A null result means the list shape was not understood. The root then goes to
                // block, whose ul/ol case reaches rawFallback and yields a Raw block labelled
                // "Block".
                if (rows != null) {
                    // blockIds lists every flattened row, including rows from nested lists,
                    // because listRows returns them in one list.
                    originals[rootId] = DocOriginalList(
                        original = fragment.outer(root),
                        blockIds = rows.map { it.id }
                    )
                    blocks.addAll(rows)
                    continue
                }
            }
            blocks.add(block(root, fragment))
        }
        return DocDocument(blocks, originals, trailing)
    }

    // The last block absorbs the blank markup after it; before any block it
    // goes to the document's own trailing text.
    private fun attachTrailing(blocks: MutableList<DocBlock>, trailing: String, text: String): String {
        // Before any block exists, the text builds up in the document's trailing string. For
        // example, "\n" then " " gives "\n ". After that, the text goes onto the latest block's
        // own trailing, and the document's value is returned unchanged.
        if (blocks.isEmpty()) return trailing + text
        val i = blocks.lastIndex
        blocks[i] = blocks.last().let { it.copy(trailing = it.trailing + text) }
        return trailing
    }

    /**
     * Gives a block its source markup and marks it unmodified. Each block made by block or
     * listRows passes through here.
     */
    private fun DocBlock.clean(original: String?): DocBlock =
        copy(original = original, dirty = false)

    fun block(node: DocHTMLNode, fragment: DocHTMLFragment): DocBlock {
        val original = fragment.outer(node)
        // Non-element roots, such as stray text, become Raw blocks labelled "Text", with the
        // node's text as detail.
        if (node.kind != DocHTMLNode.Kind.Element) {
            return DocBlock(
                kind = DocBlockKind.Raw,
                attrs = mapOf("label" to "Text", "detail" to fragment.text(node))
            ).clean(original)
        }
        return when (node.name) {
            "p" -> DocBlock(
                kind = DocBlockKind.Paragraph,
                text = DocRichText(DocInlineHTML.parse(node.children, fragment)),
                openTag = node.openTag
            ).clean(original)
            "h1" -> DocBlock(
                kind = DocBlockKind.Heading1,
                text = DocRichText(DocInlineHTML.parse(node.children, fragment)),
                openTag = node.openTag
            ).clean(original)
            "h2" -> DocBlock(
                kind = DocBlockKind.Heading2,
                text = DocRichText(DocInlineHTML.parse(node.children, fragment)),
                openTag = node.openTag
            ).clean(original)
            "h3" -> DocBlock(
                kind = DocBlockKind.Heading3,
                text = DocRichText(DocInlineHTML.parse(node.children, fragment)),
                openTag = node.openTag
            ).clean(original)
            "hr" -> DocBlock(kind = DocBlockKind.Divider).clean(original)
            "img" -> DocBlock(
                kind = DocBlockKind.Image,
                attrs = mapOf("src" to node.attr("src").orEmpty(), "alt" to node.attr("alt").orEmpty())
            ).clean(original)
            "pre" -> {
                // The language is the first class token that starts with "language-". For example,
                // class "language-kotlin x" gives "kotlin". Without a code child, the text is
                // taken from the pre itself.
                val code = node.elements.firstOrNull { it.name == "code" }
                val language = code?.attr("class")?.split(' ')
                    ?.firstOrNull { it.startsWith("language-") }?.removePrefix("language-")
                DocBlock(
                    kind = DocBlockKind.Code,
                    text = DocRichText(fragment.text(code ?: node)),
                    openTag = node.openTag, codeOpen = code?.openTag,
                    attrs = if (language != null) mapOf("language" to language) else emptyMap()
                ).clean(original)
            }
            "blockquote" -> {
                // A blockquote becomes a Quote only when paragraphs accepts its children.
                // Otherwise it is kept raw.
                val text = paragraphs(node.children, fragment)
                if (text != null) DocBlock(kind = DocBlockKind.Quote, text = text, openTag = node.openTag).clean(original)
                else rawFallback(node, fragment, original)
            }
            "a", "div" -> when {
                // The page-link test runs first, so an element carrying both markers is read as a
                // page link. A callout that callout rejects falls back to raw.
                node.has("data-page-link") -> pageLink(node, fragment).clean(original)
                node.has("data-callout") ->
                    callout(node, fragment)?.clean(original) ?: rawFallback(node, fragment, original)
                else -> rawFallback(node, fragment, original)
            }
            else -> rawFallback(node, fragment, original)
        }
    }

    /**
     * Keeps the node's markup unchanged, with only a preview map for display.
     */
    private fun rawFallback(node: DocHTMLNode, h: DocHTMLFragment, original: String) =
        DocBlock(kind = DocBlockKind.Raw, attrs = rawPreview(node, h)).clean(original)

    fun pageLink(node: DocHTMLNode, fragment: DocHTMLFragment): DocBlock {
        // An explicit title attribute wins. Otherwise the trimmed label is split at its first
        // space, so "icon Notes" gives "Notes", and a label with no space is used whole.
        var title = node.attr("data-page-title").orEmpty()
        if (title.isEmpty()) {
            val label = fragment.text(node).trim()
            // The label is "<icon> <title>"; drop the leading token.
            val space = label.indexOf(' ')
            title = if (space >= 0) label.substring(space + 1) else label
        }
        // An empty data-page-icon still blocks the fallback to icon, because "" is not null.
        // takeIf then drops it, and the block gets no icon key.
        val icon = (node.attr("data-page-icon") ?: node.attr("icon"))?.takeIf { it.isNotEmpty() }
        return DocBlock(
            kind = DocBlockKind.PageLink,
            attrs = buildMap {
                // A missing doc id is stored as an empty string, not left out.
                put("docId", node.attr("data-doc-id").orEmpty())
                put("title", title)
                if (icon != null) put("icon", icon)
            }
        )
    }

    /**
     * Returns null when the children are neither all inline nor all p elements, and callers treat
     * that as unsupported.
     */
    fun paragraphs(children: List<DocHTMLNode>, fragment: DocHTMLFragment): DocRichText? {
        val real = children.filterNot { fragment.isBlank(it) }
        // With no non-blank children, all is true, so empty content takes the inline path.
        val allInline = real.all {
            it.kind == DocHTMLNode.Kind.Text ||
                    (it.kind == DocHTMLNode.Kind.Element && DocInlineHTML.isMark(it)) || it.name == "br"
        }
        if (!allInline) {
            // Block content — require simple <p> children.
            if (real.any { it.kind != DocHTMLNode.Kind.Element || it.name != "p" }) return null
            val out = mutableListOf<DocInlineRun>()
            for ((i, p) in real.withIndex()) {
                if (i > 0) out += DocInlineRun("\n", linkURL = "\u0001p")
                out += DocInlineHTML.parse(p.children, fragment)
            }
            return DocRichText(out)
        }
        // Parses the unfiltered children, so blank text between inline nodes is kept.
        return DocRichText(DocInlineHTML.parse(children, fragment))
    }

    fun callout(node: DocHTMLNode, fragment: DocHTMLFragment): DocBlock? {
        val content = node.elements.firstOrNull {
            it.attr("class")?.contains("doc-callout-content") == true
        } ?: return null
        // The content element's inner offsets are needed for the prefix and suffix slices below.
        // Without them, the callout is not taken.
        val cStart = content.innerStart ?: return null
        val cEnd = content.innerEnd ?: return null
        val paragraph = paragraphs(content.children, fragment) ?: return null
        // Non-blank text or inline nodes are rejected here even though paragraphs accepted them.
        // So only p children, or empty content, make a Callout.
        if (content.children.any { !fragment.isBlank(it) && it.name != "p" }) return null
        // prefix and suffix are the raw source around the content, from the callout's outer start
        // to the content's inner start and from its inner end to the callout's outer end. Only the
        // content text becomes editable.
        return DocBlock(
            kind = DocBlockKind.Callout,
            text = paragraph,
            attrs = mapOf(
                "icon" to node.attr("data-icon").orEmpty(),
                "color" to (node.attr("data-color") ?: "gray"),
                "prefix" to fragment.source.substring(node.outerStart, cStart),
                "suffix" to fragment.source.substring(cEnd, node.outerEnd)
            )
        )
    }

    /**
     * Each li gives one row followed by its nested rows at depth + 1, so a parent always comes
     * before its children. Any unexpected child, including a nested list that fails, returns null
     * for the whole root list.
     */
    fun listRows(list: DocHTMLNode, depth: Int, rootId: String, fragment: DocHTMLFragment): List<DocBlock>? {
        val kind = when {
            list.name == "ol" -> DocListKind.Ordered
            // An ol is Ordered even if it also has data-type taskList.
            list.attr("data-type") == "taskList" -> DocListKind.Task
            else -> DocListKind.Bullet
        }
        val rows = mutableListOf<DocBlock>()
        for (li in list.children) {
            if (fragment.isBlank(li)) continue
            if (li.kind != DocHTMLNode.Kind.Element || li.name != "li") return null

            val container: DocHTMLNode
            val taskTag: String?
            if (kind == DocListKind.Task) {
                // A task li must hold its content in a div, whose open tag is kept as contentOpen.
                // Any other non-blank child rejects the list.
                val taskBody = li.elements.firstOrNull { it.name == "div" } ?: return null
                container = taskBody
                taskTag = taskBody.openTag
                // Any other non-blank child means the structure is unexpected.
                if (li.children.any { !fragment.isBlank(it) && it !== taskBody }) return null
            } else {
                container = li
                taskTag = null
            }

            val children = container.children.filterNot { fragment.isBlank(it) }
            // An li with only blank children rejects the list.
            if (children.isEmpty()) return null

            var original: String
            var rowText: DocBlock
            val extraSiblings: List<DocHTMLNode>
            val first = children.first()
            if (isInline(first)) {
                // Row content given inline (possibly just plain text).
                val inlines = mutableListOf<DocHTMLNode>()
                // Leading blanks are skipped, and the run stops at the first non-inline element.
                // For "Buy <b>milk</b><ul>…", the run is the text and the b element.
                for (c in container.children) {
                    if (inlines.isEmpty() && fragment.isBlank(c)) continue
                    if (!isInline(c) && c.kind != DocHTMLNode.Kind.Text) break
                    inlines += c
                }
                var end = inlines.lastOrNull() ?: return null
                // Trailing blank nodes are trimmed so the row's original ends at its last real
                // inline node.
                while (fragment.isBlank(end)) {
                    inlines.removeAt(inlines.lastIndex)
                    end = inlines.lastOrNull() ?: return null
                }
                val start = inlines.first()
                rowText = DocBlock(kind = DocBlockKind.Paragraph,
                    text = DocRichText(DocInlineHTML.parse(inlines, fragment)))
                // original covers the exact source span from the first to the last inline node.
                original = fragment.source.substring(start.outerStart, end.outerEnd)
                // Siblings following the row's inline run.
                extraSiblings = children.dropWhile { c -> inlines.any { it === c } }
            } else if (first.kind == DocHTMLNode.Kind.Element && first.name == "p") {
                rowText = DocBlock(kind = DocBlockKind.Paragraph,
                    text = DocRichText(DocInlineHTML.parse(first.children, fragment)),
                    openTag = first.openTag)
                original = fragment.outer(first)
                extraSiblings = children.drop(1)
            } else if (first.kind == DocHTMLNode.Kind.Element && first.has("data-page-link")) {
                rowText = pageLink(first, fragment)
                original = fragment.outer(first)
                extraSiblings = children.drop(1)
            } else {
                return null
            }

            // data-status wins when DocTaskState.of recognises it. Otherwise data-checked "true"
            // or "" (the attribute with no value) means Complete, and any other value, or no
            // attribute, means NotStarted.
            var state = DocTaskState.NotStarted
            val parsedStatus = DocTaskState.of(li.attr("data-status"))
            if (parsedStatus != null) {
                state = parsedStatus
            } else {
                li.attr("data-checked")?.let {
                    state = when (it) { "true", "" -> DocTaskState.Complete else -> DocTaskState.NotStarted }
                }
            }

            val nested = mutableListOf<DocBlock>()
            var nestedOriginal = ""
            // Non-list siblings are allowed only before the first nested list, and their markup is
            // kept in parsedNested. A non-list sibling after a nested list rejects the list.
            for (sib in extraSiblings) {
                if (sib.kind == DocHTMLNode.Kind.Element && (sib.name == "ul" || sib.name == "ol")) {
                    nested += listRows(sib, depth + 1, rootId, fragment) ?: return null
                } else if (nested.isNotEmpty()) {
                    return null
                } else {
                    nestedOriginal += fragment.outer(sib)
                }
            }

            // originalStatus and originalKind start equal to the current values, so a later change
            // can be detected by comparing them.
            rowText = rowText.copy(list = DocListInfo(
                kind = kind, depth = depth, status = state, rootId = rootId,
                liOpen = li.openTag, listOpen = list.openTag,
                contentOpen = taskTag,
                originalStatus = state, originalKind = kind, parsedNested = nestedOriginal
            ))
            rowText = rowText.clean(original)
            rows += rowText
            rows += nested
        }
        // A list whose children are all blank returns null.
        return if (rows.isEmpty()) null else rows
    }

    /**
     * Text nodes, br, mark elements and spans count as inline, except spans carrying
     * data-page-link.
     */
    fun isInline(node: DocHTMLNode): Boolean {
        if (node.kind == DocHTMLNode.Kind.Text) return true
        if (node.kind != DocHTMLNode.Kind.Element) return false
        return node.name == "br" || DocInlineHTML.isMark(node) ||
                (node.name == "span" && !node.has("data-page-link"))
    }

    fun rawPreview(node: DocHTMLNode, fragment: DocHTMLFragment): Map<String, String> {
        val preview = buildMap {
            // Newlines become spaces before trimming, and the detail is cut to at most 400
            // characters.
            put("detail", fragment.text(node).replace('\n', ' ').trim().take(400))
            val label: String
            // The first matching case wins. For example, a node with both data-table and
            // data-slide is labelled "Table".
            when {
                node.has("data-doc-table") || node.has("data-table") -> {
                    label = "Table"
                    node.attr("data-table")?.let { put("table", it) }
                }
                node.name == "table" -> label = "Table"
                node.has("data-slide") -> {
                    label = "Slide"
                    put("slideTheme", node.attr("data-theme") ?: "paper")
                    put("slideAlign", node.attr("data-align") ?: "center")
                    val body = node.elements.firstOrNull {
                        it.attr("class")?.contains("doc-slide-body") == true
                    }
                    // The slide body's inner HTML is used when present, otherwise the node's own
                    // inner HTML.
                    put("slideHTML", fragment.inner(body ?: node))
                }
                node.has("data-columns") || node.attr("class")?.contains("doc-columns") == true -> {
                    label = "Columns"
                    val cols = columnNodes(node).map { col ->
                        fragment.inner(col) to (col.attr("data-width") ?: "")
                    }
                    if (cols.isNotEmpty())
                        put("columns", cols.joinToString("\u0002") { it.first })
                }
                node.has("data-tabs") -> label = "Tabs"
                node.has("data-callout") -> {
                    label = "Callout"
                    put("icon", node.attr("data-icon").orEmpty())
                }
                node.has("data-video") || node.name == "video" -> label = "Video"
                node.has("data-pdf") -> label = "PDF"
                node.has("data-map") || node.has("data-doc-map") -> label = "Map"
                // A button's label comes from data-label, and is "Button" when that is missing.
                node.has("data-cta-button") -> label = node.attr("data-label") ?: "Button"
                node.name == "blockquote" -> label = "Quote"
                // This matches the heading tag names h1 to h6.
                node.name.length == 2 && node.name[0] == 'h' && node.name[1] in '1'..'6' -> label = "Heading"
                else -> label = "Block"
            }
            put("label", label)
        }
        return preview
    }

    /**
     * Searches depth first. An element with data-column is taken without looking inside it, and
     * any other element is searched for columns further down.
     */
    fun columnNodes(node: DocHTMLNode): List<DocHTMLNode> {
        val cols = mutableListOf<DocHTMLNode>()
        for (e in node.elements) {
            if (e.has("data-column")) cols += e
            else cols += columnNodes(e)
        }
        return cols
    }
}
