/*
 * Turns an HTML fragment into a node tree in one left-to-right scan, keeping a stack of open
 * elements whose bottom is a synthetic `#root`. Text runs, comments and parsed open tags are
 * attached as children of whatever element is on top of the stack, and non-void open tags are then
 * pushed. A close tag pops back to its nearest match, and closeNode records where each popped
 * element's content and source end. Every node stores offsets into `source` rather than copies,
 * and only the root's children are returned.
 */
package company.thetool.everything.features.docs

/**
 * Tag-soup parser for HTML fragments: elements, attributes, void elements,
 * comments, and text. It always yields a tree — unclosed tags are folded in at
 * end of input, and stray close tags either close their matching element or
 * are dropped.
 *
 * `<script>`, `<style>` and such parse as ordinary elements.
 */
object DocHTMLParser {
    /** Void elements — no close tag, no children. */
    val voidElements = setOf(
        "area", "base", "br", "col", "embed", "hr", "img", "input",
        "link", "meta", "source", "track", "wbr",
    )

    fun parse(source: String): DocHTMLFragment {
        // The root stays at stack index 0: close tags only match at index above 0, and the final
        // loop stops at size 1, so `</#root>` is dropped.
        val root = DocHTMLNode(DocHTMLNode.Kind.Element, "#root", 0, source.length)
        val stack = mutableListOf(root)
        fun top(): DocHTMLNode = stack.last()

        fun closeNode(node: DocHTMLNode, innerEnd: Int, outerEnd: Int) {
            if (node.innerStart == null) node.innerStart = node.outerEnd
            node.innerEnd = innerEnd
            // Widens the range from the open tag's end to the close tag, or to the end of input.
            node.outerEnd = outerEnd
        }

        var i = 0
        val len = source.length
        while (i < len) {
            if (source[i] != '<') {
                val start = i
                i++
                while (i < len && source[i] != '<') i++
                val node = DocHTMLNode(DocHTMLNode.Kind.Text, "", start, i)
                node.parent = top()
                top().children += node
                continue
            }
            val tag = i
            if (source.startsWith("<!--", tag)) {
                // The search starts at `tag + 2`, so `<!-->` closes itself; a comment with no
                // `-->` runs to the end of input.
                val end = source.indexOf("-->", tag + 2)
                val to = if (end < 0) len else end + 3
                val node = DocHTMLNode(DocHTMLNode.Kind.Comment, "", tag, to)
                node.parent = top()
                top().children += node
                i = to
                continue
            }
            val close = tag + 1 < len && source[tag + 1] == '/'
            if (close) {
                val gt = source.indexOf('>', tag + 2)
                // A close tag with no `>` ends parsing, and the rest of the input yields no nodes.
                if (gt < 0) { i = len; continue }
                val name = source.substring(tag + 2, gt).trim().lowercase()
                i = gt + 1
                // Close the nearest open element of this name; drop stray closers.
                val idx = stack.indexOfLast { it.name == name }
                if (idx > 0) {
                    // For stack root, div, p and `</div>` at offset 20, p is closed with both ends
                    // at 20, so its range stops before `</div>`. div then gets inner end 20 and
                    // outer end just past `>`.
                    while (stack.size > idx + 1) closeNode(stack.removeAt(stack.lastIndex), tag, tag)
                    closeNode(stack.removeAt(stack.lastIndex), tag, i)
                }
                continue
            }
            // Only `<` followed by a letter starts a tag, so `a < b` stays text. openTag returning
            // null also lands here.
            val parsed = if (tag + 1 < len && source[tag + 1].isLetter()) openTag(source, tag) else null
            if (parsed == null) {
                // Stray `<`: kept as text up to the next `<`.
                i = tag + 1
                // The stray text stops at the next `<`, so any tag after it is still parsed.
                while (i < len && source[i] != '<') i++
                val node = DocHTMLNode(DocHTMLNode.Kind.Text, "", tag, i)
                node.parent = top()
                top().children += node
                continue
            }
            val node = parsed.first
            val gt = parsed.second
            val selfClosed = parsed.third
            node.parent = top()
            top().children += node
            i = gt
            // Void and self-closed elements are never pushed, so they keep a null inner range and
            // get no children.
            if (selfClosed || node.name in voidElements) {
                node.outerEnd = gt
                continue
            }
            node.innerStart = gt
            // closeNode later overwrites this when the element is popped.
            node.innerEnd = gt   // provisional for childless elements
            stack += node
        }
        // End of input: fold any unclosed elements in.
        while (stack.size > 1) closeNode(stack.removeAt(stack.lastIndex), len, len)
        // Top-level nodes keep `parent` pointing at the discarded root.
        return DocHTMLFragment(source, root.children.toList())
    }

    /**
     * Parses `<name attr=value …>` starting at the `<`. Returns the node, the
     * offset just past `>`, and whether it self-closed (`/>`). Null when the
     * tag has no closing `>` before end of input.
     */
    private fun openTag(source: String, start: Int): Triple<DocHTMLNode, Int, Boolean>? {
        val len = source.length
        var i = start + 1
        val name = StringBuilder()
        // The name stops at `/`, so `<br/>` gives `br`.
        while (i < len && !source[i].isWhitespace() && source[i] != '>' && source[i] != '/') {
            name.append(source[i])
            i++
        }
        val attributes = mutableListOf<Pair<String, String>>()
        var selfClosed = false
        while (i < len) {
            val c = source[i]
            when {
                c == '>' -> break
                c.isWhitespace() -> i++
                c == '/' -> { selfClosed = true; i++ }
                else -> {
                    // A `/` counts as self-closing only when no attribute follows it, so `<a /
                    // href=x>` is not self-closed.
                    selfClosed = false
                    val attrName = StringBuilder()
                    // A name such as `disabled/` stops before the `/`. It may be empty when the
                    // text starts with `=`, and then it is skipped below.
                    while (i < len && !source[i].isWhitespace() && source[i] != '=' &&
                        source[i] != '>' && !(source[i] == '/' && attrName.isNotEmpty())
                    ) {
                        attrName.append(source[i]); i++
                    }
                    while (i < len && source[i].isWhitespace()) i++
                    var value = ""
                    if (i < len && source[i] == '=') {
                        i++
                        while (i < len && source[i].isWhitespace()) i++
                        if (i < len && (source[i] == '"' || source[i] == '\'')) {
                            val quote = source[i]
                            i++
                            val vStart = i
                            // An unclosed quote runs to the end of input, so the tag has no `>`
                            // and null is returned.
                            while (i < len && source[i] != quote) i++
                            value = source.substring(vStart, i)
                            if (i < len) i++
                        } else {
                            val vStart = i
                            // An unquoted value may contain `/`, so `<a href=x/>` gives `x/` and
                            // is not self-closed.
                            while (i < len && !source[i].isWhitespace() && source[i] != '>') i++
                            value = source.substring(vStart, i)
                        }
                    }
                    if (attrName.isNotEmpty()) {
                        // Duplicate names are all kept in order, and DocHTMLNode.attr returns the
                        // first.
                        attributes += attrName.toString().lowercase() to DocHTMLEntities.decode(value)
                    }
                }
            }
        }
        if (i >= len) return null
        val end = i + 1
        val node = DocHTMLNode(DocHTMLNode.Kind.Element, name.toString().lowercase(), start, end)
        node.attributes = attributes
        node.openTag = source.substring(start, end)
        return Triple(node, end, selfClosed)
    }
}
