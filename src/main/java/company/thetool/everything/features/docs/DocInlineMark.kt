package company.thetool.everything.features.docs

/** A styled span: its [tag] name and the raw [open] tag. */
data class DocInlineMark(val tag: String, val open: String) {
    companion object {
        val bold = DocInlineMark("strong", "<strong>")
        val italic = DocInlineMark("em", "<em>")
        val strike = DocInlineMark("s", "<s>")
        /**
         * The href is attribute-escaped. Two links with different hrefs are unequal marks, since
         * equality includes [open].
         */
        fun link(href: String) =
            DocInlineMark("a", "<a target=\"_blank\" rel=\"noopener noreferrer nofollow\" href=\"${DocHTMLEntities.escapeAttribute(href)}\">")
    }
}
