package company.thetool.everything.features.docs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Rows and payloads the docs code reads and that the first commit names without declaring.

/** One `docs` row as [DocsService.COLUMNS] selects it. */
@Serializable
data class DocRecord(
    val id: String,
    @SerialName("workspace_id") val workspaceId: String? = null,
    @SerialName("user_id") val userId: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
    val icon: String? = null,
    @SerialName("is_home") val isHome: Boolean? = null,
    val title: String? = null,
    @SerialName("content_html") val contentHtml: String? = null,
    @SerialName("is_template") val isTemplate: Boolean? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
)

/** A page in the docs tree (lean columns). */
@Serializable
data class DocListing(
    val id: String,
    val title: String? = null,
    val icon: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("parent_id") val parentId: String? = null,
) {
    /** The title, or "Untitled" when it is blank. */
    val displayTitle: String get() = title?.trim()?.takeIf { it.isNotEmpty() } ?: "Untitled"
}

/** A trashed page. */
@Serializable
data class DocTrashItem(
    val id: String,
    val title: String? = null,
    val icon: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
) {
    val displayTitle: String get() = title?.trim()?.takeIf { it.isNotEmpty() } ?: "Untitled"
}

/** A page's sharing: public link and the addresses allowed in. */
@Serializable
data class DocShare(
    val id: String? = null,
    @SerialName("doc_id") val docId: String? = null,
    @SerialName("is_public") val isPublic: Boolean = false,
    @SerialName("allowed_emails") val allowedEmails: List<String> = emptyList(),
    val token: String? = null,
)

/** An image in the workspace's doc-icon library. */
@Serializable
data class DocWorkspaceIcon(
    val id: String,
    val url: String,
    val name: String? = null,
)

/** One comment on a doc. */
@Serializable
data class DocComment(
    val id: String,
    val body: String = "",
    @SerialName("author_id") val authorId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("resolved_at") val resolvedAt: String? = null,
)

/** The people who wrote a doc's comments. */
@Serializable
data class DocCommentAuthor(
    val id: String,
    val name: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)

/** A list as it was read: its original HTML and the rows made from it, in order. */
data class DocOriginalList(val original: String, val blockIds: List<String>) {
    /** The rows' ids in their original order (the writer compares against it). */
    val order: List<String> get() = blockIds
    /** The list's original HTML, written back verbatim while untouched. */
    val html: String get() = original
}

/** HTML entity decoding and escaping, as browsers do it for text and attribute values. */
object DocHTMLEntities {
    private val named = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'", "nbsp" to "\u00A0",
        "mdash" to "\u2014", "ndash" to "\u2013", "hellip" to "\u2026", "rsquo" to "\u2019", "lsquo" to "\u2018",
        "rdquo" to "\u201D", "ldquo" to "\u201C", "bull" to "\u2022", "copy" to "\u00A9", "times" to "\u00D7",
    )
    private val entity = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);")

    fun decode(s: String): String = if (!s.contains('&')) s else entity.replace(s) { m ->
        val e = m.groupValues[1]
        when {
            e.startsWith("#x") || e.startsWith("#X") -> e.drop(2).toIntOrNull(16)?.let { if (Character.isValidCodePoint(it)) String(Character.toChars(it)) else "\uFFFD" }
            e.startsWith("#") -> e.drop(1).toIntOrNull()?.let { if (Character.isValidCodePoint(it)) String(Character.toChars(it)) else "\uFFFD" }
            else -> named[e]
        } ?: m.value
    }

    fun escapeText(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\u00A0", "&nbsp;")

    fun escapeAttribute(s: String): String =
        s.replace("&", "&amp;").replace("\"", "&quot;").replace("\u00A0", "&nbsp;")
}
