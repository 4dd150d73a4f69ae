/*
 * Turns LinkedIn Voyager JSON responses into reactor and comment rows, and gathers all replies to
 * one comment by calling the paged reply endpoint. Both parsers read the entities returned by
 * LinkedInVoyager.included, fill each field from a chain of fallback keys, and take paging data
 * from a metadata object found under one of several named roots. commentPage indexes the included
 * entities by entityUrn, so that the count, parent and profile helpers can follow "*"-prefixed
 * references into that graph. allReplies fetches a first page, then follows the previous and next
 * cursors separately and drops duplicates by comment key.
 */
package company.thetool.everything.features.social

import android.net.Uri
import company.thetool.everything.linkedin.LinkedInPhone
import company.thetool.everything.linkedin.LinkedInVoyager
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Parses LinkedIn engagement data (reactions, comments) and pages through comment replies. */
object SocialEngagement {
    /**
     * Rows of one comment response, plus the pagination token and the two reply cursors read from
     * its metadata; each string is null when it is missing or empty.
     */
    data class CommentPage(
        val rows: List<SocialComment>,
        val token: String?,
        val previous: String?,
        val next: String?
    )

    /** Returns the string stored under [key], or null when it is missing, not a string or empty. */
    private fun JSONObject.optNonEmptyString(key: String): String? =
        (opt(key) as? String)?.takeIf { it.isNotEmpty() }

    /** Reads either a plain string or the "text" field of a text object. */
    private fun readText(value: Any?): String? = when (value) {
        is String -> value
        is JSONObject -> value.optNonEmptyString("text")
        else -> null
    }

    /**
     * Returns the Reaction entities as rows, paired with the pagination token. The profile id
     * falls back through three urn keys, then the vanity slug, then "r$index", so it is never
     * null: the third reaction with no urn and no /in/ link gets "r2".
     */
    fun reactors(json: Any?): Pair<List<SocialReactor>, String?> {
        val lockups = LinkedInVoyager.included(json)
            .filter {
                it.optNonEmptyString("\$type") ==
                    "com.linkedin.voyager.dash.social.Reaction"
            }
        val rows = lockups.mapIndexed { index, item ->
            val rl = item.optJSONObject("reactorLockup") ?: JSONObject()
            val nav = rl.optNonEmptyString("navigationUrl")
            val slug = vanity(nav)
            val profile =
                item.optNonEmptyString("actorUrn")
                    ?: item.optNonEmptyString("*reactor")
                    ?: item.optNonEmptyString("reactorUrn")
                    ?: slug
                    ?: "r$index"
            SocialReactor(
                profile,
                item.optNonEmptyString("reactionType") ?: "LIKE",
                readText(rl.opt("title")),
                readText(rl.opt("subtitle")),
                picture(rl.opt("image")),
                slug
            )
        }
        // The roots are tried in this order, and the first one present decides where the token is
        // read from.
        return rows to token(
            json,
            listOf(
                "socialDashReactionsByReactionType",
                "socialDashReactionsByThread",
                "socialDashReactions"
            )
        )
    }

    fun commentPage(json: Any?): CommentPage {
        val included = LinkedInVoyager.included(json)
        // Entities without an entityUrn are left out; if two share one, toMap keeps the later one.
        val graph = included
            .mapNotNull { obj -> obj.optNonEmptyString("entityUrn")?.let { it to obj } }
            .toMap()
        val comments = included.filter {
            it.optNonEmptyString("\$type") ==
                "com.linkedin.voyager.dash.social.Comment"
        }
        // A comment with none of the three urn fields is dropped from the rows.
        val rows = comments.mapNotNull { comment ->
            val urn = comment.optNonEmptyString("entityUrn")
                ?: comment.optNonEmptyString("preDashEntityUrn")
                ?: comment.optNonEmptyString("urn")
                ?: return@mapNotNull null
            // The normalized comment id becomes the dedup and parent key; when it cannot be
            // parsed, the full urn is used instead.
            val key = commentKey(urn) ?: urn
            val commenter = comment.optJSONObject("commenter") ?: JSONObject()
            val createdAt = comment.opt("createdAt") as? Number
            val counts = commentCounts(graph, comment)
            val reaction = comment.opt("reactionByOriginatingActor")
                ?: comment.opt("viewerReaction")
                ?: comment.opt("commenterReaction")
            SocialComment(
                urn,
                urn,
                key,
                commentParent(graph, comment, key),
                readText(commenter.opt("title")),
                readText(commenter.opt("subtitle")),
                null,
                picture(commenter.opt("image")),
                comment.optJSONObject("commentary")
                    ?.optNonEmptyString("text")
                    .orEmpty(),
                createdAt?.toLong()?.let(Instant::ofEpochMilli),
                counts?.optInt("numReactions", counts.optInt("numLikes", 0))
                    ?: 0,
                commentReplies(graph, comment),
                commenter.optNonEmptyString("navigationUrl"),
                profileUrn(commenter, graph),
                vanity(commenter.optNonEmptyString("navigationUrl")),
                when (reaction) {
                    is String -> reaction
                    is JSONObject -> reaction.optNonEmptyString("reactionType")
                    else -> null
                }
            )
        }
        val paging = metadata(
            json,
            listOf(
                "socialDashCommentsBySocialDetail",
                "socialDashCommentsByThread",
                "socialDashCommentsByRepliesByCursor",
                "socialDashComments"
            )
        )
        return CommentPage(
            rows = rows,
            token = paging?.optNonEmptyString("paginationToken"),
            previous = paging?.optNonEmptyString("replyPreviousCursor"),
            next = paging?.optNonEmptyString("replyNextCursor")
        )
    }

    /**
     * An inline socialDetail object is used first; otherwise a string reference under either key
     * is looked up in the graph.
     */
    private fun commentSocial(
        graph: Map<String, JSONObject>,
        comment: JSONObject
    ): JSONObject? = comment.optJSONObject("socialDetail")
        ?: (
            comment.optNonEmptyString("*socialDetail")
                ?: comment.optNonEmptyString("socialDetail")
            )?.let(graph::get)

    /**
     * Lookup order: inline counts on the comment, inline counts on its social detail, then a
     * "*totalSocialActivityCounts" reference. commentSocialActivityCounts is tried only when no
     * reference exists, so a reference missing from the graph yields null.
     */
    private fun commentCounts(
        graph: Map<String, JSONObject>,
        comment: JSONObject
    ): JSONObject? {
        comment.optJSONObject("totalSocialActivityCounts")?.let { return it }
        val social = commentSocial(graph, comment)
        social
            ?.optJSONObject("totalSocialActivityCounts")
            ?.let { return it }
        val key =
            social?.optNonEmptyString("*totalSocialActivityCounts")
                ?: comment.optNonEmptyString("*totalSocialActivityCounts")
        return if (key != null) {
            graph[key]
        } else {
            comment.optJSONObject("commentSocialActivityCounts")
        }
    }

    /**
     * A present numComments wins even when it is 0. Otherwise paging.total is used, where the -1
     * default marks it as absent, then metadata.updatedCommentCount, and finally 0.
     */
    private fun commentReplies(
        graph: Map<String, JSONObject>,
        comment: JSONObject
    ): Int {
        val counts = commentCounts(graph, comment)
        if (counts?.has("numComments") == true) {
            return counts.optInt("numComments")
        }
        val social = commentSocial(graph, comment)
        val nested = social?.optJSONObject("comments")
        nested
            ?.optJSONObject("paging")
            ?.optInt("total", -1)
            ?.takeIf { it >= 0 }
            ?.let { return it }
        nested
            ?.optJSONObject("metadata")
            ?.let { return it.optInt("updatedCommentCount", 0) }
        return 0
    }

    /**
     * Collects candidate parent urns in priority order and returns the key of the first one that
     * is a comment urn with a parsable key different from the comment's own key, so a comment is
     * never its own parent.
     */
    private fun commentParent(
        graph: Map<String, JSONObject>,
        comment: JSONObject,
        key: String
    ): String? {
        val candidates = mutableListOf<String>()
        comment.optNonEmptyString("parentCommentUrn")?.let(candidates::add)
        comment.optJSONObject("parentComment")?.let { parent ->
            listOfNotNull(
                parent.optNonEmptyString("entityUrn"),
                parent.optNonEmptyString("preDashEntityUrn")
            ).forEach(candidates::add)
        }
        listOf(
            "*parentComment",
            "*replyToComment",
            "*threadParentComment",
            "*parent",
            "*inReplyTo"
        ).forEach { relation ->
            val value = comment.optNonEmptyString(relation) ?: return@forEach
            // Only urn-shaped values are added directly, but each value is still looked up in the
            // graph for an entity carrying the parent's urns.
            if (value.startsWith("urn:")) {
                candidates += value
            }
            graph[value]?.let { parent ->
                listOfNotNull(
                    parent.optNonEmptyString("entityUrn"),
                    parent.optNonEmptyString("preDashEntityUrn")
                ).forEach(candidates::add)
            }
        }
        comment.optNonEmptyString("parentUrn")?.let(candidates::add)
        listOf("entityUrn", "preDashEntityUrn", "urn").forEach { field ->
            val urn = comment.optNonEmptyString(field) ?: return@forEach
            // The parent id found inside the comment's own urn is wrapped as "(id,x)" so
            // commentKey can read it back: replyTo "456" gives "urn:li:fsd_comment:(456,x)", whose
            // key is "456".
            val replyTo = commentIds(urn).second ?: return@forEach
            candidates += "urn:li:fsd_comment:($replyTo,x)"
        }
        comment.optNonEmptyString("permalink")?.let { permalink ->
            val url = if (permalink.startsWith("http")) {
                permalink
            } else {
                "https://www.linkedin.com$permalink"
            }
            val uri = Uri.parse(url)
            listOf("dashCommentUrn", "commentUrn").forEach { parameter ->
                runCatching { uri.getQueryParameter(parameter) }
                    .getOrNull()
                    ?.let(candidates::add)
            }
        }
        return candidates.firstNotNullOfOrNull { parent ->
            val parentKey =
                parent.takeIf {
                    // Accepts both "urn:li:comment:" and "urn:li:fsd_comment:" prefixes and skips
                    // every other candidate.
                    Regex(
                        "^urn:li:(?:fsd_)?comment:"
                    ).containsMatchIn(it)
                }?.let(::commentKey)
            parentKey?.takeIf { it != key }
        }
    }

    /**
     * Returns the comment id and, for a nested urn, its parent id.
     * "urn:li:fsd_comment:(789,urn:li:comment:(activity:1,456))" gives "789"; the inner first part
     * "activity:1" has a colon, so its numeric second part "456" becomes the parent. A parent
     * equal to the comment id comes back as null.
     */
    fun commentIds(urn: String): Pair<String?, String?> {
        val commentId =
            LinkedInVoyager.firstMatch(
                urn,
                "^urn:li:(?:fsd_)?comment:\\(([^,]+),"
            ) ?: return null to null
        val suffix = urn.substringAfter(',', "")
        val parent =
            LinkedInVoyager.firstMatch(
                suffix,
                "^urn:li:(?:fsd_)?comment:\\(([^,()]+),"
            )
                ?.let { direct ->
                    if (direct.contains(":")) {
                        LinkedInVoyager.firstMatch(
                            suffix,
                            "^urn:li:comment:\\([^,]+,(\\d+)\\)"
                        )
                    } else {
                        direct
                    }
                }
        return commentId to parent.takeUnless { it == commentId }
    }

    /**
     * For "urn:li:comment:(activity:123,456)" the first part has a colon, so the digits before ")"
     * are returned, "456"; a colon-free first part such as "789" is returned as is. Null when the
     * urn does not match, or when a colon-bearing first part is not followed by digits and ")".
     */
    fun commentKey(urn: String): String? {
        val commentId =
            LinkedInVoyager.firstMatch(
                urn,
                "^urn:li:(?:fsd_)?comment:\\(([^,]+),"
            ) ?: return null
        return if (commentId.contains(":")) {
            LinkedInVoyager.firstMatch(
                urn,
                "^urn:li:(?:fsd_)?comment:\\([^,]+,(\\d+)\\)"
            )
        } else {
            commentId
        }
    }

    /**
     * Searches strings, arrays and objects for a profile or member urn, following string keys
     * through byUrn; the depth cap of 7 also stops reference cycles. Object keys are visited in
     * descending order, so "*"-prefixed keys, which sort below letters, come last, and "image" is
     * skipped.
     */
    fun profileUrn(
        lockup: Any?,
        byUrn: Map<String, JSONObject>,
        depth: Int = 0
    ): String? {
        if (depth >= 7) return null
        return when (lockup) {
            is String ->
                LinkedInVoyager.firstMatch(
                    lockup,
                    "(urn:li:(?:fsd_profile|fs_miniProfile|fs_salesProfile|member):[^,\")\\s]+)"
                )
                    ?: byUrn[lockup]?.let { profileUrn(it, byUrn, depth + 1) }
            is JSONArray ->
                (0 until lockup.length()).firstNotNullOfOrNull { index ->
                    profileUrn(lockup.opt(index), byUrn, depth + 1)
                }
            is JSONObject ->
                lockup.keys().asSequence().toList().sortedDescending()
                    .filterNot { it == "image" }
                    .firstNotNullOfOrNull {
                        profileUrn(lockup.opt(it), byUrn, depth + 1)
                    }
            else -> null
        }
    }

    /**
     * Takes the path segment after "/in/" up to "/", "?" or "#" and percent-decodes it:
     * "/in/some%2Dname/" gives "some-name".
     */
    fun vanity(nav: String?): String? = nav
        ?.let {
            LinkedInVoyager.firstMatch(it, "/in/([^/?#]+)")
        }
        ?.let(Uri::decode)

    /**
     * A direct image URL counts only if it starts with "http"; otherwise the nested image data is
     * walked.
     */
    fun picture(image: Any?): String? =
        LinkedInVoyager.imageUrl(image)
            ?.takeIf { it.startsWith("http") }
            ?: pictureWalk(image, 0)

    /** Searches nested image data for the widest artifact under a root URL. */
    private fun pictureWalk(node: Any?, depth: Int): String? {
        if (depth >= 8) return null
        when (node) {
            is JSONObject -> {
                node.optNonEmptyString("rootUrl")?.let { root ->
                    node.optJSONArray("artifacts")
                        ?.takeIf { it.length() > 0 }
                        ?.let { arr ->
                            val list = (0 until arr.length()).mapNotNull(arr::optJSONObject)
                            // The artifact with the largest width wins, a missing width counting
                            // as 0; if it lacks a path segment, no other artifact is tried and the
                            // walk moves on to the children.
                            list.maxByOrNull { it.optInt("width", 0) }
                                ?.optNonEmptyString("fileIdentifyingUrlPathSegment")
                                ?.let { return root + it }
                        }
                }
                // Children are searched depth-first in key order, up to depth 8, and the first URL
                // found is returned.
                for (k in node.keys()) {
                    pictureWalk(node.opt(k), depth + 1)?.let { return it }
                }
            }
            is JSONArray ->
                for (idx in 0 until node.length()) {
                    pictureWalk(node.opt(idx), depth + 1)?.let { return it }
                }
        }
        return null
    }

    private fun token(json: Any?, roots: List<String>) =
        metadata(json, roots)?.optNonEmptyString("paginationToken")

    /**
     * The root is data.data, else data, else the object itself. Named sections are tried in order;
     * failing that, the first child object carrying "metadata" in key order is used.
     */
    private fun metadata(json: Any?, roots: List<String>): JSONObject? {
        val obj = json as? JSONObject ?: return null
        val data = obj.optJSONObject("data")
        val root = data?.optJSONObject("data") ?: data ?: obj
        val section = roots
            .firstNotNullOfOrNull(root::optJSONObject)
            ?: root.keys()
                .asSequence()
                .mapNotNull(root::optJSONObject)
                .firstOrNull { it.optJSONObject("metadata") != null }
        return section?.optJSONObject("metadata")
    }

    /**
     * Returns the parent's replies, each re-tagged with parent.key as parentKey, without the
     * parent itself and without repeated keys. At most 1 + 2 × maxPages requests are made, which
     * is 21 with the defaults.
     */
    suspend fun allReplies(
        parent: SocialComment,
        pageSize: Int = 20,
        maxPages: Int = 10
    ): List<SocialComment> {
        val urn = parent.urn ?: return emptyList()
        val seen = mutableSetOf<String>()
        val rows = mutableListOf<SocialComment>()
        fun take(page: CommentPage) {
            page.rows.forEach { comment ->
                if (comment.key != parent.key && seen.add(comment.key)) {
                    rows += comment.copy(parentKey = parent.key)
                }
            }
        }
        val first = LinkedInPhone.call(
            LinkedInVoyager.commentReplies(urn, pageSize, null)
        )
        // A failed first request ends with an empty result.
        if (!first.ok) return rows
        val firstPage = commentPage(first.json)
        take(firstPage)
        // true walks the previous cursors and false walks the next cursors, each starting from the
        // first page.
        for ((initial, direction) in listOf(firstPage.previous to true, firstPage.next to false)) {
            var cursor = initial
            repeat(maxPages) {
                // Once the cursor is null, every remaining iteration returns at once, so the walk
                // in this direction has ended.
                val current = cursor ?: return@repeat
                val response = LinkedInPhone.call(
                    LinkedInVoyager.commentReplies(
                        urn,
                        pageSize,
                        current
                    )
                )
                // A failed request ends only this direction; replies already taken are kept.
                if (!response.ok) {
                    cursor = null
                    return@repeat
                }
                val page = commentPage(response.json)
                take(page)
                // A cursor equal to the one just used is dropped, so the same page is never
                // fetched twice in a row.
                cursor = (if (direction) page.previous else page.next)
                    ?.takeIf { it != current }
            }
        }
        return rows
    }
}
