package company.thetool.everything.features.docs

/**
 * One node in a [DocHTMLFragment]'s tree. Ranges index the fragment's source
 * string, so a node can always be echoed verbatim instead of reconstructed.
 */
class DocHTMLNode internal constructor(
    val kind: Kind,
    /** Lowercase element name; empty for text and comments. */
    val name: String,
    /** Offset of the node's first char (`<` for elements) in the source. */
    var outerStart: Int,
    /** Offset just past the node's last char. */
    var outerEnd: Int,
) {
    /** Raw open tag (`<name attrs>`) as it appeared in the source; elements only. */
    var openTag: String = ""

    /** Offset just past `>` of the open tag; null for void or self-closed elements, text and comments. */
    var innerStart: Int? = null

    /** Offset of the matching close tag's `<` (or where one should be); null without a region. */
    var innerEnd: Int? = null

    /** `(name, entity-decoded value)` pairs, in source order. Elements only. */
    var attributes: List<Pair<String, String>> = emptyList()

    /**
     * Filled in source order by the parser, which sets the child's parent at the same time.
     * Top-level nodes point to the parser's synthetic root, which the fragment does not expose.
     */
    val children: MutableList<DocHTMLNode> = mutableListOf()

    var parent: DocHTMLNode? = null

    /**
     * On duplicate names the first one in source order wins. A valueless attribute such as
     * `disabled` yields "", not null, so use [has] to test for presence.
     */
    fun attr(name: String): String? = attributes.firstOrNull { it.first == name }?.second

    fun has(name: String): Boolean = attributes.any { it.first == name }

    /** Element children only — text and comments excluded. */
    val elements: List<DocHTMLNode> get() = children.filter { it.kind == Kind.Element }

    enum class Kind { Element, Text, Comment }
}
