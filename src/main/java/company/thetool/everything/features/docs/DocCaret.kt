package company.thetool.everything.features.docs

/** A caret request applied when a block's editor appears: at the start, the end,
 *  or a specific character offset. */
sealed interface DocCaret {
    data object Start : DocCaret
    data object End : DocCaret
    /**
     * The offset is not checked against the text length here.
     */
    data class Offset(val at: Int) : DocCaret
}
