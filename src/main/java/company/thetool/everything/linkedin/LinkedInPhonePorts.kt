/*
 * Gives the phone its LinkedIn entry points for profile lookups, people, company and post search,
 * SalesNav status, media messages, posts and reposts, plus a dispatcher that maps tunnel action
 * names onto them. Almost every entry point first checks LinkedInPhone.isConnected() and, when
 * signed out, returns an error object shaped like its normal result instead of throwing;
 * sendMediaStep throws instead. Work is delegated to the LinkedInSearch, LinkedInSalesNav,
 * LinkedInShare, LinkedInProfileDetail and job or post helpers, always passing the same io. Writes
 * go through LinkedInPhone.Pacer.beforeWrite() after the guard, and SalesNav status and the search
 * queryId persist in EverythingApp.prefs.
 */
package company.thetool.everything.linkedin

import company.thetool.everything.EverythingApp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Phone-side LinkedIn entry points used by the chat and the tunnel dispatch:
 * profile, search/capabilities, send-voice/send-video, create-post + repost,
 * and the tunnel dispatch itself. Everything composes [LinkedInPhone]'s
 * shared state and goes over the wire through [PhoneLinkedInIO].
 */
object LinkedInPhonePorts {

    /** The `linkedin_*` actions [tunnel] handles. */
    val TUNNEL_ACTIONS: Set<String> = setOf(
        "linkedin_person_profile", "linkedin_fetch_profile", "linkedin_posts_for_profile",
        "linkedin_jobs_for_company", "linkedin_job_detail", "linkedin_create_post", "linkedin_post_share",
    )

    /**
     * A getter rather than a stored value, so each access yields PhoneLinkedInIO.
     */
    internal val io: LinkedInIO get() = PhoneLinkedInIO

    /** Result object for a phone without LinkedIn cookies; [extra] entries come before the error. */
    private fun signedOut(vararg extra: Pair<String, Any?>): JSONObject =
        LinkedInJs.obj(*extra, "error" to "No LinkedIn cookies on this phone")

    /**
     * Search callers get empty results, a null total and source "none", followed by the error key
     * from signedOut.
     */
    private fun noResults() = signedOut("results" to JSONArray(), "total" to null, "source" to "none")

    // ===== Profile =====

    /**
     * Fetch + extract + cache + projection of a person profile. Profile URN
     * resolution lives in [LinkedInProfileDetail].
     */
    suspend fun personProfile(linkedinUrl: String?, profileUrn: String? = null): JSONObject {
        // The signed-out result carries ok=false, then the error, so callers can test ok as for a
        // real fetch.
        if (!LinkedInPhone.isConnected()) {
            return signedOut("ok" to false)
        }
        return LinkedInProfileDetail.personProfileDetail(linkedinUrl, profileUrn, io)
    }

    // ===== Search =====

    /**
     * Cached search queryId (with the built-in fallback) plus the write-back
     * that stores a newly discovered one.
     */
    val searchKeys: LinkedInSearch.QueryKeys
        get() {
            // Prefs are read again on every access, so an id written back by the setter lambda is
            // seen by the next search. The stored id comes first and the built-in id second;
            // listOfNotNull leaves only the built-in one when nothing is stored.
            val p = EverythingApp.prefs
            return LinkedInSearch.QueryKeys(
                listOfNotNull(p.getString("linkedin.searchQueryId", null),
                    "voyagerSearchDashClusters.843215f2a3455f1bed85762a45d71be8"),
                { cachedSearchKeys(p) },
            ) { id -> p.edit().putString("linkedin.searchQueryId", id).apply() }
        }

    /**
     * SalesNav seat probe with the `linkedin.salesNavStatus` cache (21600000 ms
     * when a seat is available, 600000 ms otherwise). [force] skips the cache.
     */
    suspend fun salesNavStatus(force: Boolean = false): JSONObject {
        val p = EverythingApp.prefs
        if (!force) {
            // A stored value that isn't valid JSON becomes null here and is treated as no cache,
            // leading to a fresh probe.
            val cached = p.getString("linkedin.salesNavStatus", null)?.let {
                runCatching { JSONObject(it) }.getOrNull()
            }
            // optDouble gives NaN when checkedAt is missing, so a cache entry without a usable
            // timestamp is ignored.
            val checkedAt = cached?.optDouble("checkedAt")?.takeIf { !it.isNaN() }
            if (cached != null && checkedAt != null) {
                // For example, an available seat checked 5 hours ago (18,000,000 ms) is still
                // served, while an unavailable one checked 11 minutes ago (660,000 ms) is probed
                // again.
                val ttl = if (cached.optBoolean("available")) 21_600_000.0 else 600_000.0
                // The cache check runs before the connection check, so a fresh cached answer is
                // returned even while signed out; only the parsed copy gets cached=true, not the
                // stored string.
                if (System.currentTimeMillis() - checkedAt < ttl) return cached.put("cached", true)
            }
        }
        // This signed-out answer is built here and never written to prefs, so signing in later is
        // not hidden by a cached failure.
        if (!LinkedInPhone.isConnected()) {
            return LinkedInJs.obj("available" to false, "reason" to "not-logged-in", "status" to 0,
                "checkedAt" to null, "cached" to false)
        }
        val result = LinkedInSalesNav.probeSeat(io)
        result.put("checkedAt", System.currentTimeMillis().toDouble())
        // Storing a copy made by a string round trip lets the null reason be dropped without
        // changing result; cached is added only after saving, so the stored entry never has it.
        val stored = JSONObject(result.toString())
        if (stored.isNull("reason")) stored.remove("reason")
        p.edit().putString("linkedin.salesNavStatus", stored.toString()).apply()
        return result.put("cached", false)
    }

    /** `{ engine, salesNav, salesNavFilters }`. */
    suspend fun searchCapabilities(refresh: Boolean = false): JSONObject {
        // refresh maps onto force, so a refresh bypasses both the 6-hour and the 10-minute cache
        // windows.
        val status = salesNavStatus(refresh)
        val available = status.optBoolean("available")
        return LinkedInJs.obj(
            "engine" to if (available) "salesnav" else "linkedin",
            "salesNav" to LinkedInJs.obj("available" to available, "reason" to status.opt("reason"),
                "checkedAt" to status.opt("checkedAt")),
            "salesNavFilters" to LinkedInSalesNav.filterCatalog(),
        )
    }

    /** People search, through SalesNav or plain LinkedIn search as [LinkedInSearch.withEngine] picks. */
    suspend fun peopleSearch(message: JSONObject): JSONObject {
        // A missing filters argument is replaced with an empty object before the plain-search path
        // runs.
        if (!LinkedInPhone.isConnected()) return noResults()
        return LinkedInSearch.withEngine(
            message,
            ::peopleSearchStatus,
            { query, filters -> peopleSearchWithPairs(query, filters ?: JSONObject()) },
            ::peopleSearchPeople,
        )
    }

    /** Company search, through SalesNav or plain LinkedIn search as [LinkedInSearch.withEngine] picks. */
    suspend fun companySearch(message: JSONObject): JSONObject {
        if (!LinkedInPhone.isConnected()) return noResults()
        return LinkedInSearch.withEngine(
            message,
            ::companySearchStatus,
            { query, filters -> companySearchWithPairs(query, filters ?: JSONObject()) },
            ::companySearchCompanies,
        )
    }

    /**
     * The arguments are packed into a single message object, the form LinkedInSearch.companies
     * takes, together with the current searchKeys.
     */
    suspend fun searchCompanies(keywords: String, filters: JSONObject = JSONObject(),
                                start: Int = 0, count: Int = 25): JSONObject {
        if (!LinkedInPhone.isConnected()) return noResults()
        return LinkedInSearch.companies(
            LinkedInJs.obj("keywords" to keywords, "filters" to filters, "start" to start, "count" to count),
            searchKeys, io,
        )
    }

    /**
     * SalesNav filters are passed as a separate list of pairs, not inside the message object.
     */
    suspend fun salesNavSearch(people: Boolean, keywords: String,
                               filters: List<Pair<String, Any?>> = emptyList(),
                               start: Int = 0, count: Int = 25): JSONObject {
        if (!LinkedInPhone.isConnected()) return noResults()
        return LinkedInSalesNav.search(
            people,
            LinkedInJs.obj("keywords" to keywords, "start" to start, "count" to count),
            filters, io,
        )
    }

    suspend fun searchPosts(message: JSONObject): JSONObject {
        if (!LinkedInPhone.isConnected()) return noResults()
        return LinkedInSearch.posts(message, searchKeys, io)
    }

    /**
     * Wraps query into a message object; this path runs no connection check first.
     */
    suspend fun searchGeos(query: String): JSONObject = LinkedInSearch.geos(
        LinkedInJs.obj("query" to query), io)

    suspend fun salesNavTypeahead(type: String, query: String, count: Int = 10): JSONObject {
        // A signed-out typeahead returns an empty suggestions array ahead of the error.
        if (!LinkedInPhone.isConnected()) {
            return signedOut("suggestions" to JSONArray())
        }
        return LinkedInSalesNav.typeahead(type, query, count, io)
    }

    // ===== send-voice / send-video: a chat step's `media_url` file is
    // delivered as one LinkedIn message. Throws [LinkedInPhone.Failure] so
    // the caller marks the step failed instead of silently resolving. =====

    suspend fun sendMediaStep(video: Boolean, payload: JSONObject, contactUrn: String?) {
        if (!LinkedInPhone.isConnected()) {
            throw LinkedInPhone.Failure("No LinkedIn cookies on this phone")
        }
        // A missing media_url fails with a message that names audio or video according to the
        // video flag.
        val mediaUrl = LinkedInJs.nonEmptyString(payload.opt("media_url"))
            ?: throw LinkedInPhone.Failure(if (video) "No video attached to this step" else "No audio attached to this step")
        val linkedinUrl = payload.opt("linkedin_url") as? String
        // A contactUrn from the caller takes precedence; the URL is resolved only when it is null,
        // and a null URL appears as an empty string in the error.
        val profileUrn = contactUrn
            ?: LinkedInPhone.resolveProfileUrn(linkedinUrl)
            ?: throw LinkedInPhone.Failure("Could not resolve profile URN from ${linkedinUrl ?: ""}")
        val mailbox = LinkedInPhone.mailboxUrn()
            ?: throw LinkedInPhone.Failure("Could not resolve mailbox URN")
        // No message may leave the phone unless the active account is enabled for messaging.
        if (!LinkedInPhone.sendAllowed(mailbox)) {
            throw LinkedInPhone.Failure("This phone is signed in to a LinkedIn account that isn't enabled for messaging in everything. Sign in with your synced account, or allow this one under Settings > LinkedIn.")
        }
        LinkedInPhone.Pacer.beforeWrite()
        // Only LinkedInShare.Failure is rewrapped as LinkedInPhone.Failure with a fallback
        // message; any other exception propagates unchanged.
        try {
            LinkedInShare.sendMediaMessage(video, profileUrn, mediaUrl, payload.opt("message") as? String, io)
        } catch (e: LinkedInShare.Failure) {
            throw LinkedInPhone.Failure(e.message ?: "The media step failed")
        }
    }

    // ===== Create post / repost =====

    /** Connected guard first, then [LinkedInPhone.Pacer] `beforeWrite()`. */
    suspend fun createPost(text: String?, visibility: Any? = null, allowedCommentersScope: Any? = null,
                           mentions: Any? = null, mediaUrls: List<String> = emptyList()): JSONObject {
        // The connection check comes before pacing, so a signed-out call returns at once without a
        // pacing wait.
        if (!LinkedInPhone.isConnected()) return signedOut("ok" to false)
        LinkedInPhone.Pacer.beforeWrite()
        return LinkedInShare.createShare(text, visibility, allowedCommentersScope, mentions,
            mediaUrls = mediaUrls, io = io)
    }

    /** Reshare under the same guard and pacing as [createPost]. */
    suspend fun repost(postUrn: String, text: String?, visibility: Any? = null, mentions: Any? = null): JSONObject {
        if (!LinkedInPhone.isConnected()) return signedOut("ok" to false)
        LinkedInPhone.Pacer.beforeWrite()
        return LinkedInShare.repost(postUrn, text, visibility, mentions, io)
    }

    // ===== Tunnel dispatch =====

    private fun idString(v: Any?): String? = when (v) {
        is String -> v.ifEmpty { null }
        is Number -> LinkedInJs.jsString(v)
        else -> null
    }

    /**
     * Non-string elements of the list are dropped silently instead of failing the action.
     */
    private fun strings(v: Any?): List<String> = buildList {
        for (e in LinkedInJs.list(v)) if (e is String) add(e)
    }

    /**
     * Used for every plain string argument, so a key that nonEmptyString rejects counts as
     * missing.
     */
    private fun JSONObject.str(key: String): String? = LinkedInJs.nonEmptyString(opt(key))

    /**
     * Runs one of the [TUNNEL_ACTIONS]. `linkedin_fetch_profile` and
     * `linkedin_person_profile` are both person-profile fetches. An unknown
     * [sub] yields an error result.
     */
    suspend fun tunnel(sub: String, args: JSONObject): JSONObject = when (sub) {
        "linkedin_person_profile", "linkedin_fetch_profile" -> {
            // Either identifier is enough; both are passed on as given, and one may be null.
            if (args.str("linkedin_url") == null && args.str("profileUrn") == null) {
                LinkedInJs.obj("ok" to false, "error" to "missing linkedin_url or profileUrn")
            } else personProfile(args.str("linkedin_url"), args.str("profileUrn"))
        }

        "linkedin_posts_for_profile" -> LinkedInProfilePosts.fetchAndIngest(
            args.str("profileUrn"),
            args.str("contactId"),
            LinkedInSearch.finiteInt(args.opt("count")),
            args.str("paginationToken"),
            args.str("kind"),
            io,
        )

        "linkedin_jobs_for_company" -> {
            // idString accepts a string or a number, so an id given as a number is converted with
            // LinkedInJs.jsString, while an empty string counts as missing. linkedinCompanyId is
            // the required LinkedIn id, and companyId is a separate optional string.
            val companyId = idString(args.opt("linkedinCompanyId"))
            if (companyId == null) LinkedInJs.obj("ok" to false, "error" to "missing linkedinCompanyId")
            else LinkedInCompanyJobs.syncAndIngest(
                companyId,
                args.str("companyId"),
                LinkedInSearch.finiteInt(args.opt("maxDetailFetches")),
                strings(args.opt("skipJobIds")),
                io,
            )
        }

        "linkedin_job_detail" -> {
            // The same string-or-number handling as linkedinCompanyId applies to jobId.
            val jobId = idString(args.opt("jobId"))
            if (jobId == null) LinkedInJs.obj("ok" to false, "error" to "missing jobId")
            else LinkedInCompanyJobs.jobDetailAction(jobId, io)
        }

        "linkedin_create_post" -> createPost(
            text = args.opt("text") as? String,
            visibility = LinkedInJs.get(args, "visibility"),
            allowedCommentersScope = LinkedInJs.get(args, "allowedCommentersScope"),
            mentions = LinkedInJs.get(args, "mentions"),
            mediaUrls = strings(args.opt("media_urls")),
        )

        "linkedin_post_share" -> {
            // Only postUrn is required; text, visibility and mentions are optional and go to
            // repost as given.
            val postUrn = args.str("postUrn")
            if (postUrn == null) LinkedInJs.obj("ok" to false, "error" to "missing postUrn")
            else repost(postUrn, args.opt("text") as? String, LinkedInJs.get(args, "visibility"),
                LinkedInJs.get(args, "mentions"))
        }

        else -> LinkedInJs.obj("ok" to false, "error" to "Unsupported tunnel action: $sub")
    }
}
