package company.thetool.everything.features.docs

/** The block kinds the editor understands; [Raw] is an opaque block. */
enum class DocBlockKind {
    Paragraph, Heading1, Heading2, Heading3, Quote, Code, Divider, Image, PageLink, Callout, Raw;

    /**
     * Divider, Image, PageLink and Raw are the non-text kinds.
     */
    val isText: Boolean
        get() = this in setOf(Paragraph, Heading1, Heading2, Heading3, Quote, Code, Callout)

    /**
     * Null for every kind but the three headings.
     */
    val headingLevel: Int?
        get() = when (this) {
            Heading1 -> 1
            Heading2 -> 2
            Heading3 -> 3
            else -> null
        }
}
