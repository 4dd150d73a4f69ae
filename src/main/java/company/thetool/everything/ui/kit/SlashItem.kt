package company.thetool.everything.ui.kit

/**
 * One entry offered by the `/` menu, with the text body it carries.
 */
data class SlashItem(
    val id: String,
    val kind: Kind,
    val label: String,
    val detail: String,
    val body: String,
    /** Optional thumbnail image. */
    val thumbnail: String? = null,
) {
    /**
     * Adding a kind breaks every exhaustive `when` over Kind.
     */
    enum class Kind { Template, Snippet, Video, Meeting }
}
