package company.thetool.everything.features.docs

import java.util.UUID

/** A document block. Text blocks own a [DocRichText]; other blocks keep their
 *  data in [attrs]. New blocks start out `dirty`. */
data class DocBlock(
    val id: String = UUID.randomUUID().toString(),
    val kind: DocBlockKind,
    val text: DocRichText = DocRichText(),
    /** Set for bullet/ordered/task list items. */
    val list: DocListInfo? = null,
    val openTag: String? = null,
    val codeOpen: String? = null,
    val attrs: Map<String, String> = emptyMap(),
    val original: String? = null,
    val trailing: String = "",
    val dirty: Boolean = true,
) {
    val isListItem: Boolean get() = list != null
    /**
     * Non-text kinds are never empty text, whatever their text holds.
     */
    val isEmptyText: Boolean get() = kind.isText && text.isEmpty
    /**
     * Only a PageLink yields a page id; other kinds return null even when attrs holds docId.
     */
    val pageId: String? get() = if (kind == DocBlockKind.PageLink) attrs["docId"] else null
    /**
     * A missing or empty title both fall back to "Untitled".
     */
    val pageTitle: String
        get() = attrs["title"]?.takeIf { it.isNotEmpty() } ?: "Untitled"
}
