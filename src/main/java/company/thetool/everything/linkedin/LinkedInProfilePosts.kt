package company.thetool.everything.linkedin

import org.json.JSONObject

/**
 * Recent profile-feed activity (posts, comments, reactions): the dash-updates
 * GraphQL via the phone, with the raw response POSTed to the app for ingestion.
 */
object LinkedInProfilePosts {
    /** GraphQL queryId hashes per activity kind. */
    val HASHES = mapOf(
        "posts" to "4af00b28d60ed0f1488018948daad822",
        "comments" to "8f05a4e5ad12d9cb2b56eaa22afbcab9",
        "reactions" to "3a42619bc23360ce8c29e737277e2ea9",
    )

    fun request(profileUrn: String, count: Int, paginationToken: String?, kind: String): LinkedInVoyager.Request {
        // An unknown kind falls back to the posts hash.
        val key = if (kind in HASHES) kind else "posts"
        // The token is restli-encoded and appended only when present.
        val tokenTail = if (paginationToken != null) ",paginationToken:" + LinkedInVoyager.restli(paginationToken) else ""
        // start stays 0. Later pages are reached through paginationToken.
        val url = "https://www.linkedin.com/voyager/api/graphql?includeWebMetadata=true&queryId=voyagerFeedDashProfileUpdates.${HASHES[key]}" +
            "&variables=(count:$count,start:0,profileUrn:${LinkedInVoyager.restli(profileUrn)}$tokenTail)"
        return LinkedInVoyager.Request(url)
    }

    /**
     * Fetch recent activity for one profile URN and, when a [contactId] is given,
     * ship the raw response to the app's ingest endpoint. Without a contact the
     * phone's bridge response is returned. Raw [JSONObject] open dict.
     */
    suspend fun fetchAndIngest(
        profileUrn: String?,
        contactId: String?,
        count: Int?,
        paginationToken: String?,
        kind: String?,
        io: LinkedInIO,
    ): JSONObject {
        if (profileUrn.isNullOrEmpty()) {
            return LinkedInJs.obj("ok" to false, "error" to "missing profileUrn")
        }
        // The defaults are count 10 and kind posts, and an empty token counts as none.
        val req = request(profileUrn, count ?: 10, paginationToken?.takeIf { it.isNotEmpty() }, kind ?: "posts")
        val r = io.send(req)
        // A failed fetch returns the bridge response unchanged and skips ingest.
        if (!r.ok) return r.bridge
        if (contactId.isNullOrEmpty()) {
            // No contact to key on: nothing to ship, the fetched response is the answer.
            return r.bridge
        }
        // Parsed JSON is sent when available, otherwise the raw text.
        val body = LinkedInJs.obj("rawJson" to (r.json ?: r.text), "contactId" to contactId)
        val api = LinkedInAppApi.call("POST", "/api/linkedin/posts/ingest-raw", body)
        return if (api.ok) {
            LinkedInJs.obj(
                "ok" to true,
                "profileUrn" to profileUrn,
                "contactId" to contactId,
                "cached" to (api.obj?.opt("cached")?.takeIf { it != JSONObject.NULL } ?: 0),
            )
        } else {
            LinkedInJs.obj(
                "ok" to false,
                "profileUrn" to profileUrn,
                "contactId" to contactId,
                "error" to (LinkedInJs.nonEmptyString(api.obj?.opt("error")) ?: "ingest HTTP ${api.status}"),
            )
        }
    }
}
