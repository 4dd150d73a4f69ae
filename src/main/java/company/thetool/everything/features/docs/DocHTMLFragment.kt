package company.thetool.everything.features.docs

/**
 * The parsed tree of a fragment plus the source it indexes into. Leaf `text`s
 * are in entity-free form; everything else is sliced verbatim from [source],
 * so a subtree can be re-emitted untouched.
 */
class DocHTMLFragment internal constructor(
    val source: String,
    val roots: List<DocHTMLNode>,
) {
    /** The node's verbatim source, open tag through close tag (or void form). */
    fun outer(node: DocHTMLNode): String =
        source.substring(node.outerStart, node.outerEnd)

    /** The verbatim source strictly inside the node's tags. Empty for childless nodes. */
    fun inner(node: DocHTMLNode): String {
        val start = node.innerStart
        val end = node.innerEnd
        // Text, comments and void or self-closed elements have no inner region, so they give an
        // empty string rather than throwing.
        return if (start == null || end == null) "" else source.substring(start, end)
    }

    /**
     * Text content of the node with tags stripped, entities decoded.
     * `<br>` contributes a newline.
     */
    fun text(node: DocHTMLNode): String = when (node.kind) {
        // Text nodes keep the raw source slice, so entities are decoded here on every read rather
        // than at parse time.
        DocHTMLNode.Kind.Text -> DocHTMLEntities.decode(outer(node))
        DocHTMLNode.Kind.Comment -> ""
        // Comments add nothing, and `<br>` stands in for its line break, so the result differs
        // from a plain tag strip.
        DocHTMLNode.Kind.Element ->
            if (node.name == "br") "\n" else node.children.joinToString("") { text(it) }
    }

    /** Whitespace-only text nodes and comments. */
    fun isBlank(node: DocHTMLNode): Boolean =
        node.kind == DocHTMLNode.Kind.Comment ||
            (node.kind == DocHTMLNode.Kind.Text && outer(node).all { it.isWhitespace() })
}
