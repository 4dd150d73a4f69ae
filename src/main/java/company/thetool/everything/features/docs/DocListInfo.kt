package company.thetool.everything.features.docs

/**
 * Nesting context while rendering list items: the TipTap wrapper HTML of the nearest
 * enclosing `li`/`ul`/`ol` plus this item's metadata.
 */
data class DocListInfo(
    val kind: DocListKind,
    val depth: Int = 0,              // 0 = top-level list in the doc
    val status: DocTaskState = DocTaskState.NotStarted,
    val rootId: String,              // id of the top-level ancestor of this list tree
    val liOpen: String? = null,      // nearest enclosing <li> opening tag
    val listOpen: String? = null,    // nearest enclosing list opening tag
    val contentOpen: String? = null, // TipTap content (or label) div opening tag
    val originalStatus: DocTaskState? = null,
    val originalKind: DocListKind? = null,
    val tail: String = "",           // inter-item whitespace (between this item and the next)
    val start: Int? = null,          // an ordered list's explicit start
    val bullet: String? = null,      // the bullet character a list asked for
    val marker: String? = null,      // the ordered marker type (1, a, i, ...)
    val number: Int? = null,         // an explicit item number
    val parsedNested: String = "",   // non-list siblings read before the nested list, verbatim
)
