package company.thetool.everything.features.docs

/**
 * One run of inline content: plain text, a styled span (stack of [marks]), or an opaque [atom]
 * (unknown inline HTML, label in [text] + raw [atom] for round-trip).
 */
data class DocInlineRun(
    val text: String,
    val marks: List<DocInlineMark> = emptyList(),
    val atom: String? = null,
    /** A link target; "\u0001p" marks the newline that separates two paragraphs. */
    val linkURL: String? = null,
) {
    /**
     * Also true for `<br>` runs, whose text is a newline.
     */
    val isAtom: Boolean get() = atom != null
}
