package company.thetool.everything.features.docs

import androidx.compose.runtime.mutableIntStateOf
import company.thetool.everything.api.Api
import company.thetool.everything.auth.Auth
import company.thetool.everything.data.AppJson
import company.thetool.everything.data.Db
import company.thetool.everything.data.arr
import company.thetool.everything.data.bool
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull

/**
 * Data access for docs. Reads go through the database query builder; writes, sharing,
 * uploads and comments go through the server's `/api/docs` and `/api/comments` endpoints.
 * `save` handles title/content/icon/parent via a single PATCH.
 */
@Suppress("TooManyFunctions")
object DocsService {
    const val COLUMNS =
        "id, workspace_id, user_id, parent_id, icon, is_home, title, content_html, " +
            "is_template, created_at, updated_at"

    // MARK: - Read

    /** This workspace's home doc, titled "Docs" when its stored title is empty. */
    suspend fun home(): DocRecord {
        val payload = Api.getJson("/api/docs/home")
        val id = payload.str("id") ?: throw Api.Failure(404, "Couldn't open your docs.")
        // Only the id is taken from the endpoint; the row itself is read separately.
        val doc = doc(id)
        return if (doc.title.isNullOrEmpty()) doc.copy(title = "Docs") else doc
    }

    /** The id of this workspace's home doc, or null on any failure. */
    suspend fun homeId(): String? =
        runCatching { Api.getJson("/api/docs/home").str("id") }.getOrNull()

    /** Metadata + body for one doc. Throws if deleted or inaccessible. */
    suspend fun doc(id: String): DocRecord =
        Db.from("docs").select(COLUMNS).eq("id", id).`is`("deleted_at", null).limit(1).execute()
            .list(DocRecord.serializer()).firstOrNull()
            ?: throw Api.Failure(404, "This page was deleted or you don't have access.")

    /** Ancestor chain for the header breadcrumb. Best-effort: empty on failure. */
    suspend fun breadcrumbs(id: String): List<DocCrumb> =
        runCatching {
            Db.rpc("get_doc_breadcrumbs", mapOf("p_doc_id" to id))
                .execute().list(DocCrumb.serializer())
        }.getOrDefault(emptyList())

    /** True when the current user has starred `id`. */
    suspend fun isStarred(id: String): Boolean {
        val userId = Auth.userId ?: return false
        return runCatching {
            Db.from("doc_stars").select("doc_id")
                .eq("user_id", userId.lowercase())
                .eq("doc_id", id)
                .limit(1)
                .execute()
                .array
                .isNotEmpty()
        }.getOrDefault(false)
    }

    /** Up to 200 non-home docs, most recently updated first, lean columns. */
    suspend fun index(): List<DocListing> =
        Db.from("docs").select("id, title, icon, updated_at, parent_id")
            .eq("is_home", false).`is`("deleted_at", null).order("updated_at", false)
            .limit(200).execute().list(DocListing.serializer())

    /** Count of unresolved comments on a doc; 0 on failure. */
    suspend fun openCommentCount(id: String): Int =
        runCatching {
            Db.from("comments").select("id", Db.Count.Exact)
                .eq("entity_type", "doc").eq("entity_id", id).`is`("resolved_at", null).head()
                .execute().count?.toInt() ?: 0
        }.getOrDefault(0)

    /**
     * Patch sub-page-link title/icon attributes from the current docs rows before the
     * editor renders. The stored `content_html` carries a snapshot — a renamed target
     * would otherwise show a stale label. Best-effort: a failed lookup or a missing row
     * keeps the stored snapshot.
     */
    suspend fun hydratePageLinks(html: String): String {
        /** Browser entity escaping plus an angle-bracket guard. */
        fun attr(s: String): String =
            DocHTMLEntities.escapeAttribute(s).replace("<", "&lt;").replace(">", "&gt;")

        if (!html.contains("data-page-link")) return html
        val opener = Regex("<div\\b[^>]*\\bdata-page-link\\b[^>]*>")
        val idPattern = Regex("data-doc-id=\"([0-9a-fA-F-]{36})\"")
        val openers = opener.findAll(html).toList()
        val ids = openers.mapNotNull { idPattern.find(it.value)?.groupValues?.get(1) }.distinct()
        if (ids.isEmpty()) return html
        val rows = runCatching {
            Db.from("docs").select("id, title, icon")
                .`in`("id", ids).`is`("deleted_at", null).execute().array
        }.getOrNull() ?: return html
        val byId = rows.mapNotNull { row -> row.str("id")?.lowercase()?.let { it to row } }.toMap()
        if (byId.isEmpty()) return html
        val result = StringBuilder()
        var cursor = 0
        for (match in openers) {
            result.append(html, cursor, match.range.first)
            cursor = match.range.last + 1
            val tag = match.value
            val row = idPattern.find(tag)?.groupValues?.get(1)?.lowercase()?.let { byId[it] }
            if (row == null) { result.append(tag); continue }
            // `$1` stays a live group reference, while the attribute text is escaped so
            // `$` and `\` in titles and icons are inserted literally.
            val title = attr(row.str("title") ?: "Untitled")
            val patchedTag = run {
                val titleAttr = Regex("data-page-title=\"[^\"]*\"")
                if (titleAttr.containsMatchIn(tag)) {
                    titleAttr.replace(tag, Regex.escapeReplacement("data-page-title=\"$title\""))
                } else {
                    Regex("(data-doc-id=\"[^\"]*\")").replace(
                        tag, "$1 " + Regex.escapeReplacement("data-page-title=\"$title\""),
                    )
                }
            }
            val patchedIcon = row.str("icon")?.let { icon ->
                val value = attr(icon)
                val existing = Regex("\\s*data-page-icon=\"[^\"]*\"")
                if (existing.containsMatchIn(patchedTag)) {
                    existing.replace(patchedTag, Regex.escapeReplacement(" data-page-icon=\"$value\""))
                } else {
                    Regex("(data-page-title=\"[^\"]*\")").replace(
                        patchedTag, "$1 " + Regex.escapeReplacement("data-page-icon=\"$value\""),
                    )
                }
            } ?: Regex("\\s*data-page-icon=\"[^\"]*\"").replace(patchedTag, "")
            result.append(patchedIcon)
        }
        result.append(html, cursor, html.length)
        return result.toString()
    }

    // MARK: - Write (server-mediated)

    /**
     * Partial save — only the provided fields are sent. Icon and parent are
     * (present, value) pairs so `null` can clear them. Every save carries the edit `origin`.
     */
    suspend fun save(
        id: String,
        title: String? = null,
        contentHtml: String? = null,
        icon: Pair<Boolean, String?> = false to null,
        parentId: Pair<Boolean, String?> = false to null,
        origin: String,
    ) {
        val body = buildMap<String, Any?> {
            put("origin", origin)
            title?.let { put("title", it) }
            contentHtml?.let { put("content_html", it) }
            if (icon.first) put("icon", icon.second ?: JsonNull)
            if (parentId.first) put("parent_id", parentId.second ?: JsonNull)
        }
        Api.patchJson("/api/docs/$id", body)
        saves.intValue++
    }

    /** Counts the saves done; the pages tree reloads on each, so a page left at once shows what it was saved as. */
    val saves = mutableIntStateOf(0)

    /** Create a page with the given id, optionally under `parentId`. */
    suspend fun create(id: String, parentId: String?, title: String = "") {
        Api.postJson(
            "/api/docs",
            mapOf("id" to id, "title" to title, "parent_id" to (parentId ?: JsonNull)),
        )
    }

    /** Soft-delete (or hard with `permanent`). */
    suspend fun delete(id: String, permanent: Boolean = false) {
        Api.deleteJson("/api/docs/$id" + if (permanent) "?permanent=1" else "")
    }

    /** Restore a trashed page. */
    suspend fun restore(id: String) {
        Api.postJson("/api/docs/$id/restore")
    }

    /** Star or unstar `id` through the server. */
    suspend fun setStarred(id: String, starred: Boolean) {
        if (starred) Api.postJson("/api/docs/$id/star")
        else Api.deleteJson("/api/docs/$id/star")
    }

    /** Append HTML to the end of a page. */
    suspend fun append(id: String, html: String) {
        Api.postJson("/api/docs/$id/append", mapOf("html" to html))
    }

    /**
     * Move a workspace doc into the user's personal home doc. Returns whether the doc
     * was actually added — `false` only when the response says `linked: false`.
     */
    suspend fun moveToHome(id: String): Boolean {
        val result = Api.postJson("/api/docs/$id/move-to-home")
        // An absent `linked` reads as added.
        return result.bool("linked") != false
    }

    /** Mark/unmark a doc as a template. */
    suspend fun setTemplate(id: String, isTemplate: Boolean) {
        Api.postJson("/api/docs/templates", mapOf("docId" to id, "isTemplate" to isTemplate))
    }

    /** Trashed docs; rows that fail to decode are skipped. */
    suspend fun trash(): List<DocTrashItem> {
        val rows = Api.getJson("/api/docs/trash", true).arr("docs") as? JsonArray
            ?: return emptyList()
        return rows.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement(DocTrashItem.serializer(), it) }.getOrNull() }
    }

    /** Permanently delete every trashed page. */
    suspend fun emptyTrash() {
        Api.deleteJson("/api/docs/trash")
    }

    // MARK: - Share (server-mediated)

    /** The current sharing config. Null when none exists or it can't be decoded. */
    suspend fun share(id: String): DocShare? {
        val payload = Api.getJson("/api/docs/$id/share", true)
        val share = payload.obj("share") ?: return null
        return runCatching { AppJson.json.decodeFromJsonElement(DocShare.serializer(), share) }.getOrNull()
    }

    /** Partially update sharing — only non-null fields are sent. */
    suspend fun updateShare(
        id: String,
        isPublic: Boolean? = null,
        emails: List<String>? = null,
    ): DocShare {
        val body = buildMap<String, Any?> {
            isPublic?.let { put("is_public", it) }
            emails?.let { put("allowed_emails", it) }
        }
        val payload = Api.postJson("/api/docs/$id/share", body)
        val share = payload.obj("share") ?: throw Api.Failure(0, "Could not update sharing")
        return AppJson.json.decodeFromJsonElement(DocShare.serializer(), share)
    }

    // MARK: - Workspace icons + inline media (server-mediated)

    /** The workspace's doc-icon library; entries that fail to decode are skipped. */
    suspend fun workspaceIcons(): List<DocWorkspaceIcon> {
        val icons = Api.getJson("/api/docs/icons").arr("icons") as? JsonArray
            ?: return emptyList()
        return icons.mapNotNull { runCatching { AppJson.json.decodeFromJsonElement(DocWorkspaceIcon.serializer(), it) }.getOrNull() }
    }

    /** Upload an image to the workspace icon library as a multipart request. */
    suspend fun uploadIcon(data: ByteArray, fileName: String, mimeType: String): DocWorkspaceIcon =
        AppJson.parse(multipart("/api/docs/icons/upload", data, fileName, mimeType))
            .let { AppJson.json.decodeFromJsonElement(DocWorkspaceIcon.serializer(), it) }

    /** Upload an editor image. Returns the URL to embed in content HTML. */
    suspend fun uploadMedia(data: ByteArray, fileName: String, mimeType: String): String =
        AppJson.parse(multipart("/api/docs/upload-media", data, fileName, mimeType)).str("url")
            ?: throw Api.Failure(0, "Upload failed")

    // MARK: - Comments

    /** All comments on a doc. */
    suspend fun comments(id: String): DocCommentsPayload {
        val payload = Api.getJson("/api/comments?entity_type=doc&entity_id=$id", true)
        return AppJson.json.decodeFromJsonElement(DocCommentsPayload.serializer(), payload)
    }

    /** Post a body-only comment. Mentions/attachments empty. */
    suspend fun addComment(id: String, body: String) {
        Api.postJson(
            "/api/comments",
            mapOf(
                "entity_type" to "doc",
                "entity_id" to id,
                "body" to body,
                "mentions" to emptyList<String>(),
                "attachments" to emptyList<String>(),
            ),
        )
    }

    /** Multipart upload, run on the IO dispatcher. Returns the raw response body. */
    private suspend fun multipart(path: String, data: ByteArray, fileName: String, mimeType: String): String =
        withContext(Dispatchers.IO) {
            multipartUpload(path = path, data = data, fileName = fileName, mimeType = mimeType)
        }
}
