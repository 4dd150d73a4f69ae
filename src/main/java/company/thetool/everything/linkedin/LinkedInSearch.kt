/*
 * Builds LinkedIn Voyager GraphQL search URLs for people, companies and posts, sends them through
 * an injected LinkedInIO, and flattens each response's `included` array into plain JSON rows. Geo
 * lookups instead go from a static list to the guest typeahead, then to the Voyager typeahead.
 * runGraphql drives every GraphQL search: it tries each candidate query id through graphqlGet,
 * then ids harvested from LinkedIn pages, and judges each reply with searchLooksExecuted. The row
 * parsers share readText and imageUrl, and searchTotal and searchConsumed derive the paging
 * figures returned beside the rows. withEngine sits above all this and picks Sales Navigator or
 * the LinkedIn engine through injected lambdas; the object holds no mutable state of its own.
 */
package company.thetool.everything.linkedin

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/*
 LinkedIn search for people, companies, posts and geos over the Voyager GraphQL API.

 The pinned search query id is tried first; when no candidate executes, fresh
 `voyagerSearch…Clusters.<hash>` ids are harvested from LinkedIn's own pages and JS bundles and
 tried in turn. Fetches go through the injected [LinkedInIO] (same contract as [LinkedInVoyager]).
*/
object LinkedInSearch {

    // Pinned fallback search query id; tried first.
    const val SEARCH_CLUSTERS = "voyagerSearchDashClusters.843215f2a3455f1bed85762a45d71be8"
    /**
     * Returned by failure when a reply was ok and had a body but still did not look executed, i.e.
     * after runGraphql has tried every pinned and harvested id.
     */
    const val KEY_ROTATED_MESSAGE =
        "LinkedIn returned an empty payload for every known search API key, so the key has rotated. " +
            "The extension also tried harvesting fresh keys from LinkedIn’s own JS bundles and none " +
            "worked. Open linkedin.com and run one search there, then retry; if this keeps failing, " +
            "the extension needs an updated fallback hash."

    /** Headers for the first GraphQL attempt: an empty X-Li-Track. */
    val defaultHeaders = mapOf("X-Li-Track" to "")

    /** Headers for the retry when the first attempt returned an empty `included`:
     *  empty X-Li-Track, X-Li-Lang and Accept-Language. */
    val minimalHeaders = mapOf("X-Li-Track" to "", "X-Li-Lang" to "", "Accept-Language" to "")

    // ── Field normalizers ───────────────────────────────────────────────────────────────────────────

    /** Encode a Voyager facet's special characters. */
    fun facet(s: String): String =
        LinkedInVoyager.restli(s).replace("'", "%27").replace("!", "%21").replace("*", "%2A")

    /** Tidy PEOPLE keywords: unless they already use quotes, parens or AND/OR/NOT, quote each word
     *  and join the words with AND. */
    fun tightenKeywords(kw: String): String {
        // Examples: "john smith" becomes "\"john\" AND \"smith\""; "acme" becomes "\"acme\"";
        // blank input comes back as "" so no keywords part is emitted later.
        val trimmed = kw.trim()
        if (trimmed.isEmpty()) return trimmed
        // The AND/OR/NOT check is case-sensitive, so lowercase "and" counts as an ordinary word
        // and gets quoted like the others.
        val hasBoolean = trimmed.contains(Regex("[\"()]|\\b(?:AND|OR|NOT)\\b"))
        if (hasBoolean) return trimmed
        val parts = trimmed.split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (parts.size == 1) return "\"${parts[0]}\""
        return parts.joinToString(" AND ") { "\"$it\"" }
    }

    /** A string, or the `text` of an object; else null. */
    fun readTextLoose(field: Any?): String? = when (field) {
        is String -> field
        is JSONObject -> field.opt("text") as? String
        else -> null
    }

    /** Like [readTextLoose], but only for a truthy field. */
    fun readText(field: Any?): String? = if (!LinkedInJs.truthy(field)) null else readTextLoose(field)

    /** pick the largest avatar artifact from a Voyager vectorImage (or company logo). */
    fun imageUrl(image: Any?): String? {
        // A plain string is taken to already be a URL and is returned untouched; anything that
        // isn't a string or object yields null.
        var vectorImage: Any? = image
        if (vectorImage is String) return vectorImage
        if (vectorImage !is JSONObject) return null
        // Only the first entry of `attributes` is inspected; a missing array or index leaves att
        // null, and the later branches then look on the object itself.
        val att = vectorImage.optJSONArray("attributes")?.optJSONObject(0)?.optJSONObject("detailData")
        // Precedence: profile picture, then company logo, then a bare vectorImage under
        // detailData, then vectorImage or the fully-qualified VectorImage key on the object, and
        // finally the object itself, which covers a vectorImage passed in directly.
        val vi = when {
            att?.optJSONObject("nonEntityProfilePicture")?.optJSONObject("vectorImage") != null ->
                att.optJSONObject("nonEntityProfilePicture")!!.optJSONObject("vectorImage")!!
            att?.optJSONObject("nonEntityCompanyLogo")?.optJSONObject("vectorImage") != null ->
                att.optJSONObject("nonEntityCompanyLogo")!!.optJSONObject("vectorImage")!!
            att?.optJSONObject("vectorImage") != null -> att.optJSONObject("vectorImage")!!
            vectorImage.optJSONObject("vectorImage") != null -> vectorImage.optJSONObject("vectorImage")!!
            vectorImage.optJSONObject("com.linkedin.common.VectorImage") != null ->
                vectorImage.optJSONObject("com.linkedin.common.VectorImage")!!
            else -> vectorImage
        }
        // No artifacts, or an empty array, means there is no URL to build, so the method returns
        // null.
        val artifacts = LinkedInJs.objects(vi.optJSONArray("artifacts")).takeIf { it.isNotEmpty() } ?: return null
        // Keeps the widest artifact; a width that isn't stored as an Int counts as 0 and ties keep
        // the earlier one. Widths 100, 400, 200 pick the 400 entry.
        val best = artifacts.drop(1).fold(artifacts[0]) { a, c -> if ((a.opt("width") as? Int ?: 0) < (c.opt("width") as? Int ?: 0)) c else a }
        val path = best.opt("fileIdentifyingUrlPathSegment") as? String ?: return null
        // The URL is rootUrl plus the artifact's path segment; without a rootUrl only the path
        // segment is returned.
        return (vi.opt("rootUrl") as? String ?: "") + path
    }

    // ── Result parsing ──────────────────────────────────────────────────────────────────────────────

    /** PEOPLE grid → {name, headline, company, location, linkedin_url, profile_urn, member_urn,
     *  image_url}. */
    fun people(included: List<JSONObject>): List<JSONObject> {
        // Parses only cards whose link points at a profile (/in/); other included entities such as
        // profiles or insights are skipped.
        val results = ArrayList<JSONObject>()
        for (el in included) {
            val type = el.opt("\$type") as? String ?: ""
            val nav = el.opt("navigationUrl") as? String
            // A row qualifies either by an EntityResultViewModel type with a /in/ link, or by any
            // element with a /in/ link and a title key.
            val isCard = (type.contains("EntityResultViewModel") && nav != null && nav.contains("/in/")) ||
                (nav != null && nav.contains("/in/") && el.has("title"))
            if (!isCard) continue
            val navUrl = nav ?: continue
            // Rows without readable title text are dropped, so every returned row has a name.
            val name = readTextLoose(el.opt("title")) ?: continue
            // The query string is cut off so the same profile reached with different tracking
            // parameters yields one URL, which the minResults de-duplication relies on.
            val storedNav = navUrl.substringBefore("?")
            val headline = readTextLoose(el.opt("primarySubtitle"))
            val location = readTextLoose(el.opt("secondarySubtitle"))
            var company: String? = null
            val summary = readTextLoose(el.opt("summary"))
            if (summary != null) {
                // Example: "Current: Engineer @ Acme Corp" gives "Acme Corp" from group 1; "Worked
                // at Globex" gives "Globex" from group 2, which runs to the end of the summary.
                val sm = Regex("(?:Current|Past):\\s*[^@]+@\\s*(.+)|\\bat\\s+(.+)\$", RegexOption.IGNORE_CASE).find(summary)
                if (sm != null) company = (1..2).firstNotNullOfOrNull { sm.groups[it]?.value?.trim()?.takeIf(String::isNotEmpty) }
            }
            if (company == null && headline != null) {
                // Headline fallback stops at the first |, •, · or comma: "Engineer at Acme |
                // Speaker" gives "Acme".
                company = LinkedInVoyager.firstMatch(headline, "\\bat\\s+([^|•·,]+)", true)?.trim()?.takeIf { it.isNotEmpty() }
            }
            val entityUrn = el.opt("entityUrn") as? String
            // profile_urn prefers the fsd_profile URN embedded in entityUrn, then trackingUrn,
            // then the raw entityUrn; member_urn is always the trackingUrn.
            val profileUrn = entityUrn?.let { LinkedInVoyager.firstMatch(it, "(urn:li:fsd_profile:[A-Za-z0-9_-]+)") }
                ?: (el.opt("trackingUrn") as? String) ?: entityUrn
            // Relative navigation URLs are prefixed with the linkedin.com origin; blank headline
            // or location become null rather than "".
            results += LinkedInJs.obj(
                "name" to name,
                "headline" to headline?.takeIf { it.isNotEmpty() },
                "company" to company,
                "location" to location?.takeIf { it.isNotEmpty() },
                "linkedin_url" to (if (storedNav.startsWith("http")) storedNav else "https://www.linkedin.com$storedNav"),
                "profile_urn" to profileUrn,
                "member_urn" to (el.opt("trackingUrn") as? String),
                "image_url" to imageUrl(el.opt("image")),
            )
        }
        return results
    }

    /**
     * Counts every EntityResultViewModel element, whether or not the people or companies parser
     * accepted it; searchConsumed uses this as the number of cards the server returned.
     */
    fun entityResultCards(included: List<JSONObject>): Int =
        included.count { (it.opt("\$type") as? String ?: "").contains("EntityResultViewModel") }

    /** searchTotal — the first integer paging.total under data.searchDashClustersByAll,
     *  data.data.searchDashClustersByAll or data, else under any direct child of data or data.data. */
    fun searchTotal(json: Any?): Int? {
        // paging.total must be stored as an Int; another numeric type is treated as absent.
        fun paging(o: Any?): Int? = (o as? JSONObject)?.optJSONObject("paging")?.opt("total") as? Int
        val data = (json as? JSONObject)?.optJSONObject("data")
        val dd = data?.optJSONObject("data")
        // Known locations are checked first, in this order, and the first Int total wins.
        listOf(data?.opt("searchDashClustersByAll"), dd?.opt("searchDashClustersByAll"), data)
            .firstNotNullOfOrNull { paging(it) }?.let { return it }
        for (c in listOf(data, dd)) {
            if (c == null) continue
            // Fallback scans every direct child; with several children carrying paging, the winner
            // depends on the order JSONObject.keys() yields.
            for (k in c.keys()) paging(c.opt(k))?.let { return it }
        }
        return null
    }

    /** searchConsumed: the card count when it covers the parsed rows; else the first positive
     *  paging.count (in data, data.data, then the root) that is at least the parsed count; else the
     *  parsed count. */
    fun searchConsumed(json: Any?, cards: Int, parsed: Int): Int {
        // Examples: cards 10, parsed 8 gives 10; cards 0, parsed 3 with data.paging.count 10 gives
        // 10; cards 2, parsed 5 with no paging count of at least 5 gives 5. Negative parsed counts
        // clamp to 0.
        val floor = max(parsed, 0)
        if (cards > 0 && cards >= floor) return cards
        // Only positive Int paging.count values qualify; zero or a missing count makes the scan
        // move on.
        fun count(o: Any?): Int? = ((o as? JSONObject)?.optJSONObject("paging")?.opt("count") as? Int)?.takeIf { it > 0 }
        // Looks at the object's own paging first, then one level down into each child, and stops
        // at the first hit.
        fun scan(o: Any?): Int? {
            val obj = o as? JSONObject ?: return null
            count(obj)?.let { return it }
            for (k in obj.keys()) count(obj.opt(k))?.let { return it }
            return null
        }
        val data = (json as? JSONObject)?.optJSONObject("data")
        // Scans data, data.data, then the root; a non-object at any level is skipped, and a count
        // smaller than the parsed row count is ignored.
        for (o in listOf(data, data?.opt("data"), json)) {
            scan(o)?.takeIf { it >= floor }?.let { return it }
        }
        return floor
    }

    /** searchLooksExecuted — the grid executed when `included` is non-empty or a paging total is
     *  present. An empty `included` with no total counts as not executed; an empty `included` with a
     *  total (a query that matched nothing) counts as executed. */
    fun searchLooksExecuted(ok: Boolean, json: Any?): Boolean {
        // A failed request or an unparsed body never counts as executed, whatever its status.
        if (!ok || json == null) return false
        val included = (json as? JSONObject)?.optJSONArray("included")
        // Any element in `included` is enough; otherwise a paging total is required, so an empty
        // payload without paging reads as a rotated key.
        if (included != null && included.length() > 0) return true
        return searchTotal(json) != null
    }

    // ── GraphQL orchestration ─────────────────────────────────────────────────────────────────────

    fun looksExecuted(r: LinkedInPhone.Response?): Boolean = r != null && searchLooksExecuted(r.ok, r.json)

    /**
     * notOk is returned when there is no `included` array at all, letting callers tell "absent"
     * apart from "empty".
     */
    private fun includedCount(r: LinkedInPhone.Response, notOk: Int = 0): Int =
        (r.json as? JSONObject)?.optJSONArray("included")?.length() ?: notOk

    /** graphqlGet: try [defaultHeaders]; if an ok response has an empty `included`, retry with
     *  [minimalHeaders]. Returns the retry only when it is ok with a non-empty `included`. */
    suspend fun graphqlGet(url: String, io: LinkedInIO): LinkedInPhone.Response {
        // The first request always carries defaultHeaders.
        val res = io.send(LinkedInVoyager.Request(url = url, headers = defaultHeaders))
        // Passing -1 means a reply with no `included` array is not retried; only an ok reply whose
        // array is present but empty triggers the second request.
        if (res.ok && includedCount(res, -1) == 0) {
            val res2 = io.send(
                LinkedInVoyager.Request(
                    url = url,
                    headers = minimalHeaders,
                ),
            )
            // The retry is kept only if it is ok and its count is nonzero; a retry with no
            // `included` array yields 0, so the first reply is returned instead.
            return if (res2.ok && includedCount(res2) != 0) res2 else res
        }
        return res
    }

    /** Candidate query ids, a harvester for fresh ones, and a callback that stores a working id. */
    class QueryKeys(
        val candidates: List<String>,
        val harvest: suspend () -> List<String>,
        val remember: (String) -> Unit,
    ) {
        companion object {
            /**
             * Tries only the pinned SEARCH_CLUSTERS id, harvests nothing and remembers nothing.
             */
            val fallbackOnly = QueryKeys(listOf(SEARCH_CLUSTERS), { emptyList() }, {})
        }
    }

    /** Runs the search with each candidate query id, then with freshly harvested ones, until one
     *  executes; the winner is remembered unless it is already the first candidate. Returns the last
     *  response and its query id. */
    suspend fun runGraphql(
        keys: QueryKeys,
        io: LinkedInIO,
        build: (String) -> String,
    ): Pair<LinkedInPhone.Response?, String> {
        // Duplicates are removed so the same id is never requested twice in the first pass.
        val candidates = keys.candidates.distinct()
        var lastRes: LinkedInPhone.Response? = null
        // With no candidates this default is what is returned, paired with a null response if
        // harvesting also finds nothing.
        var lastId = candidates.firstOrNull() ?: SEARCH_CLUSTERS
        val tried = HashSet<String>()
        for (id in candidates) {
            tried += id
            // build turns a query id into the full URL, so the same search variables are sent with
            // every id.
            val res = graphqlGet(build(id), io)
            lastRes = res; lastId = id
            if (looksExecuted(res)) {
                // The first candidate is assumed to be already stored, so only a later candidate
                // that wins is passed to remember.
                if (id != keys.candidates.firstOrNull()) keys.remember(id)
                return res to id
            }
        }
        // Harvesting runs only after every candidate failed; ids already tried are skipped, and a
        // harvested winner is always remembered.
        for (id in keys.harvest()) {
            if (id in tried) continue
            tried += id
            val res = graphqlGet(build(id), io)
            lastRes = res; lastId = id
            if (looksExecuted(res)) { keys.remember(id); return res to id }
        }
        // When nothing executed, the last attempted response and id are returned so failure can
        // report its status or the rotation message.
        return lastRes to lastId
    }

    // ── Query-id harvester: finds `voyagerSearch…Clusters.<32hex>` ids in LinkedIn's pages and in
    //    the static JS bundles those pages link.
    private fun hashes(regex: String, text: String): List<String> =
        LinkedInJs.allMatches(text, regex).map { "${it[1]}.${it[2]}" }

    /** Search page HTML (+ feed HTML) → static JS URL list (search bundles first, at most 12) →
     *  `voyagerSearch…Clusters.<32hex>` ids. Returns up to 8 unique ids. */
    suspend fun harvestQueryIds(io: LinkedInIO): List<String> {
        // found and js keep first-seen order and are de-duplicated by the `in` checks below.
        val found = ArrayList<String>()
        val js = ArrayList<String>()
        // Group 1 is the operation name and group 2 exactly 32 lowercase hex characters; hashes
        // joins them with a dot into a query id.
        val hashRx = "(voyagerSearch[A-Za-z]*Clusters[A-Za-z]*)\\.([0-9a-f]{32})"
        for (pageUrl in listOf(
            "https://www.linkedin.com/search/results/people/?keywords=a",
            "https://www.linkedin.com/feed/",
        )) {
            // Pages that cannot be fetched are skipped; ids appearing inline in the HTML are
            // collected before any bundle is fetched.
            val page = io.page(pageUrl) ?: continue
            hashes(hashRx, page).forEach { if (it !in found) found += it }
            // Collects absolute .js URLs on the static host, ending each match at a quote,
            // backslash, whitespace or closing paren.
            LinkedInJs.allMatches(page, "https://static\\.licdn\\.com/[^\"'\\\\\\s)]+\\.js").forEach { m ->
                if (m[0] !in js) js += m[0]
            }
        }
        // Bundles with "search" in the URL go first, each group keeping page order, since they are
        // scanned before the cap cuts the list.
        val searchFirst = js.filter { it.contains("search", ignoreCase = true) } + js.filter { !it.contains("search", ignoreCase = true) }
        // At most 12 bundles are considered, and once 8 ids are found the remaining ones are
        // skipped without being fetched.
        searchFirst.take(12).forEach { u ->
            if (found.size >= 8) return@forEach
            io.page(u)?.let { hashes(hashRx, it).forEach { h -> if (h !in found) found += h } }
        }
        // One bundle can push found past 8 in one pass, so the list is cut back here.
        return found.take(8)
    }

    /**
     * Returns null for a missing or empty error so failure supplies its own message; raw JSON
     * bodies become a generic hint, with status 0 reported as 500; other text passes through.
     */
    fun humanizeError(raw: String?, status: Int): String? {
        if (raw.isNullOrEmpty()) return null
        if (raw.startsWith("{") || raw.startsWith("[")) return "LinkedIn search error (HTTP ${status.takeIf{it!=0} ?: 500}). Visit linkedin.com and do a search there once, then try again."
        return raw
    }

    /** jsList — a JSON array as strings, else null. */
    fun jsList(v: Any?): List<String>? {
        // A non-array gives null, while an empty array gives an empty list; callers treat both as
        // "no filter" with isNullOrEmpty.
        val a = v as? org.json.JSONArray ?: return null
        return (0 until a.length()).map { LinkedInJs.jsString(a.opt(it)) }
    }

    /** A JS `Number(x)` truncated to an Int; null for non-numbers, NaN and ±Infinity. */
    fun finiteInt(v: Any?): Int? {
        // Truncates toward zero: 2.9 gives 2 and -2.9 gives -2; values outside the Int range clamp
        // to Int.MIN_VALUE or Int.MAX_VALUE.
        val d = LinkedInJs.number(v) ?: return null
        if (d.isInfinite() || d.isNaN()) return null
        return d.toInt()
    }

    /** Build a PEOPLE/COMPANIES GraphQL search url. With no keywords and no title but a current-company
     *  filter, it becomes an ORGANIZATION_ALUMNI search that also carries the count. */
    fun graphqlUrl(
        keywords: String,
        start: Int,
        count: Int?,
        resultType: String,
        queryId: String,
        filters: JSONObject,
        looseKeywords: Boolean = false,
    ): String {
        // rt may be replaced below, so the URL can use a different result type than the caller
        // asked for.
        var rt = resultType
        val hasTitle = ((filters.opt("title") as? String) ?: "").trim()
        val currentCompany = jsList(filters.opt("currentCompany"))
        val hasOtherKeywords = keywords.isNotEmpty() || hasTitle.isNotEmpty()
        // Alumni mode needs no keywords, no title and at least one current-company id; it
        // overrides even a COMPANIES request.
        var orgAlumni = !hasOtherKeywords && !currentCompany.isNullOrEmpty()
        if (orgAlumni) rt = "ORGANIZATION_ALUMNI"

        // queryParameters is a Rest.li list of (key,value:List(...)) tuples; resultType is always
        // the first entry.
        val s = StringBuilder("(key:resultType,value:List($rt))")
        jsList(filters.opt("network"))?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:network,value:List(${it.joinToString(",")}))") }
        // Geo filters keep only the first digit run of each entry, so "urn:li:geo:123" becomes
        // 123; entries without digits are dropped.
        jsList(filters.opt("geoUrn"))?.takeIf { it.isNotEmpty() }?.let { gids ->
            val nums = gids.mapNotNull { LinkedInVoyager.firstMatch(it, "(\\d+)") }.takeIf { it.isNotEmpty() }
            // When no entry had digits, the geo parameter is omitted; company searches use the
            // companyHqGeo key instead of geoUrn.
            if (nums != null) { val key = if (rt == "COMPANIES") "companyHqGeo" else "geoUrn"; s.append(",(key:$key,value:List(${nums.joinToString(",")}))") }
        }
        currentCompany?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:currentCompany,value:List(${it.joinToString(",")}))") }
        jsList(filters.opt("companySize"))?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:companySize,value:List(${it.joinToString(",")}))") }
        jsList(filters.opt("industry"))?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:industryCompanyVertical,value:List(${it.joinToString(",")}))") }
        // Only the title passes through facet for escaping; the list filters above are joined as
        // given.
        if (hasTitle.isNotEmpty()) s.append(",(key:title,value:List(${facet(hasTitle)}))")

        val origin = if (orgAlumni) "FACETED_SEARCH" else "GLOBAL_SEARCH_HEADER"
        val intent = if (orgAlumni) "ORGANIZATIONS_PEOPLE_ALUMNI" else "SEARCH_SRP"
        var term = keywords
        // Keywords are tightened only for PEOPLE searches and only when looseKeywords is false;
        // company keywords go out as typed.
        if (term.isNotEmpty() && rt == "PEOPLE" && !looseKeywords) term = tightenKeywords(term)
        val kwPart = if (term.isEmpty()) "" else "keywords:${LinkedInVoyager.encodeURIComponent(term)},"
        // count is sent only in alumni mode; the other searches rely on the server's default page
        // size.
        val countPart = if (orgAlumni && count != null) ",count:$count" else ""

        // Example for alumni mode with currentCompany ["123"], start 0, count 25:
        // (start:0,origin:FACETED_SEARCH,query:(flagshipSearchIntent:ORGANIZATIONS_PEOPLE_ALUMNI,queryParameters:List((key:resultType,value:List(ORGANIZATION_ALUMNI)),(key:currentCompany,value:List(123))),includeFiltersInResponse:true),count:25).
        val varsPart =
            "(start:$start,origin:$origin,query:(${kwPart}flagshipSearchIntent:$intent," +
                "queryParameters:List($s),includeFiltersInResponse:${if (orgAlumni) "true" else "false"})$countPart)"
        // Only the keywords are URI-encoded; the rest of the variables string is inserted as
        // built.
        return "https://www.linkedin.com/voyager/api/graphql?variables=$varsPart&queryId=$queryId"
    }

    // ── People / companies / posts / geos — high-level searches. ────────────────────────────────

    /** People search; with `minResults`, fetches up to two more pages of the same query id and keeps
     *  only rows with new urls. */
    suspend fun people(message: JSONObject, keys: QueryKeys, io: LinkedInIO): JSONObject {
        val keywords = ((message.opt("keywords") as? String) ?: "").trim()
        // start defaults to 0 and count to 25 when missing or not a finite number.
        val start = finiteInt(message.opt("start")) ?: 0
        val count = finiteInt(message.opt("count")) ?: 25
        val filters = message.optJSONObject("filters") ?: JSONObject()
        fun has(key: String) = !jsList(filters.opt(key)).isNullOrEmpty()
        // Despite the name, these are the geo and network filters; either one alone is enough to
        // run the search.
        val hasCompanyFilters = has("geoUrn") || has("network")
        val looseKeywords = message.opt("looseKeywords") == true
        val hasTitle = ((filters.opt("title") as? String) ?: "").trim()
        // At least one of keywords, current company, title, geo or network is required; otherwise
        // no request is made.
        val hasOtherKeywords = keywords.isNotEmpty() || has("currentCompany") ||
            hasTitle.isNotEmpty() || hasCompanyFilters
        if (!hasOtherKeywords) return LinkedInJs.obj("results" to JSONArray(), "total" to 0, "source" to "none")

        // The query id that executed is kept so that extra pages reuse it instead of trying
        // candidates again.
        val (res, queryId) = runGraphql(keys, io) { id -> graphqlUrl(keywords, start, count, "PEOPLE", id, filters, looseKeywords) }
        // Any non-executed reply becomes an error object with empty results and a null total.
        if (!looksExecuted(res)) return failure(res, "people")
        val included = LinkedInVoyager.included(res!!.json)
        val results = people(included).toMutableList()
        val minResults = finiteInt(message.opt("minResults")) ?: 0
        // consumed reflects how many cards the server returned, which can exceed the number of
        // parsed people rows.
        var consumed = searchConsumed(res.json, entityResultCards(included), results.size)
        // When no row was parsed, total is reported as 0 even if the server gave a nonzero paging
        // total.
        val total = if (results.isEmpty()) 0 else searchTotal(res.json)
        // minResults post-filter — same queryId, advancing start; only genuinely-NEW urls count.
        if (minResults > 0 && results.isNotEmpty() && results.size < minResults) {
            // Rows are de-duplicated by linkedin_url; the stored URLs are already stripped of
            // query strings.
            val seen = HashSet(results.map { it.optString("linkedin_url") })
            var page = 1
            // Extra pages step by a fixed 10 from start regardless of count: with start 0 they
            // request start 10 and then start 20.
            var next = graphqlGet(graphqlUrl(keywords, start + page * 10, count, "PEOPLE", queryId, filters, looseKeywords), io)
            // Stops on a failed request or an empty body; executed-ness is not rechecked here.
            while (next.ok && truthyBody(next)) {
                val incl = LinkedInVoyager.included(next.json)
                val rows = people(incl)
                // consumed grows by each extra page's own figure, so callers can advance past
                // every card fetched.
                consumed += searchConsumed(next.json, entityResultCards(incl), rows.size)
                val fresh = rows.filter { val u = it.optString("linkedin_url"); u.isNotEmpty() && u !in seen }
                // A page that adds no new URL ends the loop, since further pages are unlikely to
                // help.
                if (fresh.isEmpty()) break
                fresh.forEach { seen += it.optString("linkedin_url") }
                results += fresh
                // At most two extra pages are fetched: the loop breaks once page passes 2 or
                // minResults rows are reached.
                page++
                if (page > 2 || results.size >= minResults) break
                next = graphqlGet(graphqlUrl(keywords, start + page * 10, count, "PEOPLE", queryId, filters, looseKeywords), io)
            }
        }
        // The response shape shared with the companies and posts searches: results, total, source,
        // start, count and consumed.
        return LinkedInJs.obj("results" to JSONArray(results), "total" to total,
            "source" to "graphql", "start" to start, "count" to count, "consumed" to consumed)
    }

    /**
     * Prefers the parsed JSON; falls back to the raw text only when it is non-empty, so a blank
     * body is never truthy.
     */
    private fun truthyBody(r: LinkedInPhone.Response): Boolean = LinkedInJs.truthy(r.json ?: r.text?.takeIf { it.isNotEmpty() })

    fun failure(res: LinkedInPhone.Response?, kind: String): JSONObject {
        // An ok response with a non-empty body that didn't execute ⇒ the key has rotated.
        if (res != null && res.ok && truthyBody(res)) {
            // total is null instead of 0 here, which keeps a rotated key distinct from a search
            // that matched nothing.
            return LinkedInJs.obj("results" to JSONArray(), "total" to null, "error" to KEY_ROTATED_MESSAGE, "source" to "none")
        }
        // A missing response reports status 0. Example: a 403 reply with no error text gives
        // "LinkedIn people search failed (HTTP 403). ...".
        val status = res?.status ?: 0
        val friendly = humanizeError(res?.error, status)
        val message = friendly ?: "LinkedIn $kind search failed (HTTP $status). Visit linkedin.com once to refresh the API key, then try again."
        return LinkedInJs.obj("results" to JSONArray(), "total" to null, "error" to message, "source" to "none")
    }

    /** followerCount — 2,883 / 1.2K / 3M followers. */
    fun followerCount(text: String?): Int? {
        // Accepts plain, comma-grouped or suffixed counts; text without the word "followers" gives
        // null.
        if (text == null) return null
        // Case-insensitive: "1.2K followers" yields 1.2 and K; "2,883 followers" yields 2,883 with
        // no suffix.
        val m = LinkedInJs.allMatches(text, "([\\d.,]+)\\s*([KMB])?\\s*followers", true).firstOrNull() ?: return null
        // Commas are removed before parsing, so "2,883" becomes 2883; a numberless match such as
        // "." yields null.
        val base = parseFloat(m[1].replace(",", "")) ?: return null
        // Without a K, M or B suffix there is no multiplier and the base is kept. "3M followers"
        // gives 3,000,000.
        val mult = mapOf("k" to 1e3, "m" to 1e6, "b" to 1e9)[m[2].lowercase()]
        val n = if (mult != null) base * mult else base
        // Round half up.
        return kotlin.math.floor(n + 0.5).toInt()
    }

    /**
     * "/company/acme-inc/about" gives "acme-inc"; the slug is percent-decoded, and a decoding
     * failure keeps it raw.
     */
    fun universalName(fromUrl: String?): String? =
        fromUrl?.let { LinkedInVoyager.firstMatch(it, "/company/([^/?#]+)") }
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }

    /**
     * Looks up a logo reference string in three attribute shapes, resolves it against the included
     * elements indexed by URN, then tries four places for an image on the resolved logo object.
     */
    private fun companyLogoRef(ent: JSONObject, byUrn: Map<String, JSONObject>): String? {
        val att = ent.optJSONObject("image")?.optJSONArray("attributes")?.optJSONObject(0)
        val greyData = att?.optJSONObject("detailData")
        val logoRef = LinkedInJs.nonEmptyString(greyData?.opt("*companyLogo"))
            ?: LinkedInJs.nonEmptyString(att?.optJSONObject("detailDataUnion")?.opt("companyLogo"))
            ?: LinkedInJs.nonEmptyString(greyData?.opt("companyLogo")) ?: return null
        val logo = byUrn[logoRef] ?: return null
        return imageUrl(logo.opt("logoResolutionResult"))
            ?: imageUrl(logo.optJSONObject("logo")?.opt("logoResolutionResult"))
            ?: imageUrl(logo.opt("logo")) ?: imageUrl(logo.opt("image"))
    }

    fun companies(included: List<JSONObject>): List<JSONObject> {
        // Every element is indexed by both entityUrn and objectUrn; when two share a key, the
        // later one wins.
        val byUrn = HashMap<String, JSONObject>()
        for (el in included) {
            LinkedInJs.nonEmptyString(el.opt("entityUrn"))?.let { byUrn[it] = el }
            LinkedInJs.nonEmptyString(el.opt("objectUrn"))?.let { byUrn[it] = el }
        }
        val out = ArrayList<JSONObject>()
        for (el in included) {
            val type = el.opt("\$type") as? String
            val nav = el.opt("navigationUrl") as? String
            // Same two card tests as the people parser but for /company/ links, and here the title
            // must be truthy rather than merely present.
            val isCard = (type != null && type.contains("EntityResultViewModel") && nav != null && nav.contains("/company/")) ||
                (nav != null && nav.contains("/company/") && LinkedInJs.truthy(el.opt("title")))
            if (!isCard) continue
            val navUrl = nav ?: continue
            // Cards without a non-empty title are skipped.
            val name = readText(el.opt("title"))?.takeIf { it.isNotEmpty() } ?: continue
            val entityLinkedinUrl = navUrl.substringBefore("?")
            if (entityLinkedinUrl.isEmpty()) continue
            val industry = readText(el.opt("primarySubtitle"))?.takeIf { it.isNotEmpty() }
            val secondary = readText(el.opt("secondarySubtitle"))
            var followerCountVal = followerCount(secondary)
            // Location is the second-to-last " · " segment: "Software · Berlin, Germany · 12K
            // followers" gives "Berlin, Germany"; a subtitle with one segment gives null.
            val location = secondary?.takeIf { it.isNotEmpty() }?.split(Regex("\\s+·\\s+"))
                ?.takeIf { it.size >= 2 }?.let { it[it.size - 2] }?.takeIf { it.isNotEmpty() }
            var employees: String? = null; var description: String? = null
            val summary = readText(el.opt("summary"))?.takeIf { it.isNotEmpty() }
            if (summary != null) {
                // Matches a range such as "51-200 employees" or a figure such as "10,001+
                // employees"; group 0 keeps the trailing word "employees".
                val em = LinkedInJs.allMatches(summary, "([\\d,]+\\s*-\\s*[\\d,]+|[\\d,]+\\+?)\\s*employees", true).firstOrNull()
                employees = em?.get(0)?.trim()
                // The summary supplies the follower count only when the subtitle had none.
                if (followerCountVal == null) followerCountVal = followerCount(summary)
                // The summary becomes the description only when it has no employee count in it.
                if (em == null) description = summary.trim().takeIf { it.isNotEmpty() }
            }
            // company_urn prefers trackingUrn and falls back to entityUrn.
            val trackingUrn = LinkedInJs.nonEmptyString(el.opt("trackingUrn")) ?: LinkedInJs.nonEmptyString(el.opt("entityUrn"))
            out += LinkedInJs.obj(
                "name" to name, "industry" to industry, "employees" to employees, "location" to location,
                "followerCount" to followerCountVal, "description" to description,
                "universalName" to universalName(entityLinkedinUrl),
                "linkedin_url" to (if (entityLinkedinUrl.startsWith("http")) entityLinkedinUrl else "https://www.linkedin.com$entityLinkedinUrl"),
                "company_urn" to trackingUrn,
                "image_url" to (imageUrl(el.opt("image")) ?: companyLogoRef(el, byUrn)),
            )
        }
        return out
    }

    /**
     * Mirrors the people search but falls back to the guest typeahead when GraphQL yields no
     * parsed rows.
     */
    suspend fun companies(message: JSONObject, keys: QueryKeys, io: LinkedInIO): JSONObject {
        val keywords = ((message.opt("keywords") as? String) ?: "").trim()
        val start = finiteInt(message.opt("start")) ?: 0
        val count = finiteInt(message.opt("count")) ?: 25
        val filters = message.optJSONObject("filters") ?: JSONObject()
        // Only geo, size and industry count as filters here; a current-company filter alone with
        // no keywords returns empty without a request.
        val hasFilters = listOf("geoUrn", "companySize", "industry").any { !jsList(filters.opt(it)).isNullOrEmpty() }
        if (keywords.isEmpty() && !hasFilters) return LinkedInJs.obj("results" to JSONArray(), "total" to 0, "source" to "none")

        // count is null, so no count parameter is sent for company searches.
        val (res, _) = runGraphql(keys, io) { id -> graphqlUrl(keywords, start, null, "COMPANIES", id, filters) }
        val looksExec = looksExecuted(res)
        // GraphQL rows are returned only when at least one company parsed; an executed but empty
        // page falls through to the typeahead.
        if (looksExec && res != null) {
            val included = LinkedInVoyager.included(res.json)
            val results = companies(included)
            if (results.isNotEmpty())
                return LinkedInJs.obj("results" to JSONArray(results), "total" to searchTotal(res.json),
                    "source" to "graphql", "start" to start, "count" to count,
                    "consumed" to searchConsumed(res.json, entityResultCards(included), results.size))
        }
        // Fall back to the guest company typeahead, which needs keywords.
        if (keywords.isNotEmpty()) {
            val typeaheadUrl = "https://www.linkedin.com/jobs-guest/api/typeaheadHits?typeaheadType=COMPANY" +
                "&query=${LinkedInVoyager.encodeURIComponent(keywords)}&origin=JOB_SEARCH_SUGGESTIONS"
            val typeahead = io.send(LinkedInVoyager.Request(url = typeaheadUrl, headers = mapOf("Accept" to "application/json")))
            if (typeahead.ok && truthyBody(typeahead)) {
                // Accepts either a top-level array or an object with an `elements` array.
                val items = LinkedInJs.list(typeahead.json as? org.json.JSONArray)
                    .ifEmpty { LinkedInJs.list((typeahead.json as? JSONObject)?.opt("elements")) }
                // The typeahead list is cut to the requested count before items are filtered, so
                // fewer rows can come back.
                val rows = items.take(count).mapNotNull { raw ->
                    val item = raw as? JSONObject ?: JSONObject()
                    val name = firstTruthyString(item, listOf("displayName", "displayText", "text", "name")) ?: ""
                    val idSource = firstTruthyValue(listOf(item.opt("urn"), item.opt("entityUrn"), item.opt("id")))
                    // The company id is the trailing digit run of urn, entityUrn or id, whichever
                    // is truthy first; "urn:li:company:123" gives 123.
                    val numericId = LinkedInVoyager.firstMatch(idSource?.let(LinkedInJs::jsString) ?: "", "(\\d+)$")
                    val vanityName = firstTruthyString(item, listOf("profileId", "vanityName"))
                    val imageUrl = firstTruthyValue(listOf(item.optJSONObject("logo")?.opt("url"), item.opt("imageUrl"), item.optJSONObject("image")?.opt("rootUrl")))
                    // Items need both a non-blank name and a numeric id; linkedin_url is null when
                    // no vanity name is given.
                    if (name.trim().isEmpty() || numericId == null) return@mapNotNull null
                    LinkedInJs.obj("name" to name.trim(), "industry" to firstTruthyValue(listOf(item.opt("industry"))),
                        "employees" to null, "location" to null, "followerCount" to null, "description" to null,
                        "universalName" to vanityName,
                        "linkedin_url" to vanityName?.let { "https://www.linkedin.com/company/$it" },
                        "company_urn" to "urn:li:company:$numericId",
                        "image_url" to imageUrl)
                }
                // total is just the number of typeahead rows returned, as the typeahead reports no
                // paging.
                if (rows.isNotEmpty()) return LinkedInJs.obj("results" to JSONArray(rows), "total" to rows.size,
                    "source" to "typeahead", "start" to start, "count" to count)
            }
        }
        // An executed GraphQL search that parsed nothing and had no typeahead rows is reported as
        // a real empty result, not as an error.
        if (looksExec && res != null) {
            val included = LinkedInVoyager.included(res.json)
            return LinkedInJs.obj("results" to JSONArray(), "total" to (searchTotal(res.json) ?: 0),
                "source" to "graphql", "start" to start, "count" to count,
                "consumed" to searchConsumed(res.json, entityResultCards(included), 0))
        }
        // Reached only when GraphQL did not execute and the typeahead gave nothing.
        return failure(res, "company")
    }

    /**
     * Builds the CONTENT search; unlike graphqlUrl it has no alumni mode, no keyword tightening
     * and no count.
     */
    fun contentUrl(keywords: String, start: Int, queryId: String, filters: JSONObject): String {
        val s = StringBuilder("(key:resultType,value:List(CONTENT))")
        (filters.opt("datePosted") as? String)?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:datePosted,value:List($it))") }
        (filters.opt("sortBy") as? String)?.takeIf { it.isNotEmpty() && it != "relevance" }?.let { s.append(",(key:sortBy,value:List($it))") }
        (filters.opt("contentType") as? String)?.takeIf { it.isNotEmpty() }?.let { s.append(",(key:contentType,value:List($it))") }
        // Each fromMember entry keeps only the part after its last colon, so
        // "urn:li:fsd_profile:ABC" becomes ABC, which is then passed through facet.
        val fromMember = jsList(filters.opt("fromMember"))
        if (!fromMember.isNullOrEmpty()) {
            val pt = fromMember.mapNotNull { LinkedInVoyager.firstMatch(it, "([^:]+)\$") }.takeIf { it.isNotEmpty() }
            if (pt != null) s.append(",(key:fromMember,value:List(${pt.joinToString(",") { facet(it) }}))")
        }
        val fromOrg = jsList(filters.opt("fromOrganization"))
        // Organization ids are joined as given, without facet escaping.
        if (!fromOrg.isNullOrEmpty()) s.append(",(key:fromOrganization,value:List(${fromOrg.joinToString(",")}))")
        val kwPart = if (keywords.isEmpty()) "" else "keywords:${LinkedInVoyager.encodeURIComponent(keywords)},"
        val varsPart = "(start:$start,origin:GLOBAL_SEARCH_HEADER,query:(${kwPart}flagshipSearchIntent:SEARCH_SRP," +
            "queryParameters:List($s),includeFiltersInResponse:false))"
        return "https://www.linkedin.com/voyager/api/graphql?variables=$varsPart&queryId=$queryId"
    }

    /**
     * Accepts raw or percent-encoded colons and share or ugcPost ids too, and always rewrites the
     * result as urn:li:activity:<digits>.
     */
    fun activityUrn(fromUrl: String?): String? =
        LinkedInVoyager.firstMatch(fromUrl ?: "", "urn(?::|%3A)li(?::|%3A)(?:activity|share|ugcPost)(?::|%3A)(\\d+)", true)
            ?.let { "urn:li:activity:$it" }

    /** Walk content+attachment depth-first; the first rootUrl+artifacts node or truthy vectorImage
     *  wins; at most 200 nodes. */
    fun updateImageUrl(update: JSONObject): String? {
        // Only content and attachment are searched; other parts of the update never supply an
        // image.
        val root = ArrayList<Any?>().apply {
            update.opt("content")?.let { add(it) }
            update.opt("attachment")?.let { add(it) }
        }
        val stack = ArrayDeque<Any?>(root)
        var steps = 0
        // The counter caps the walk at 200 popped nodes, which bounds work on large or deeply
        // nested updates.
        while (stack.isNotEmpty() && steps++ < 200) {
            // Popping from the end makes the walk depth-first, and the attachment, pushed last, is
            // searched before the content.
            val node = stack.removeLast()
            if (node is JSONObject) {
                // A node with a truthy rootUrl and an artifacts array is handed to imageUrl as a
                // vector image; imageUrl may still return null, which ends the search.
                val hasRootUrl = LinkedInJs.truthy(node.opt("rootUrl")) && node.opt("artifacts") is org.json.JSONArray
                if (hasRootUrl) return imageUrl(node)
                val vec = node.opt("vectorImage")
                if (vec != null && LinkedInJs.truthy(vec)) return imageUrl(vec)
                for (k in node.keys()) {
                    val v = node.opt(k)
                    if (v is JSONObject || v is org.json.JSONArray) stack.addLast(v)
                }
            } else if (node is org.json.JSONArray) {
                for (i in 0 until node.length()) stack.addLast(node.opt(i))
            }
        }
        return null
    }

    /**
     * Prefers real feed Update entities; each kept row has an activity URN or non-empty text.
     */
    fun updates(included: List<JSONObject>): List<JSONObject> =
        included.filter { it.opt("\$type") == "com.linkedin.voyager.dash.feed.Update" }.mapNotNull { u ->
            val activityUrn = activityUrn(u.opt("entityUrn") as? String) ?: (u.optJSONObject("metadata")?.opt("shareUrn") as? String)
            val text = readText(u.optJSONObject("commentary")?.opt("text"))
            val author = readText(u.optJSONObject("actor")?.opt("name"))
            if (activityUrn == null && text.isNullOrEmpty()) return@mapNotNull null
            // Trailing spaces and bullets are stripped, so "3d • " becomes "3d"; an empty result
            // becomes null below.
            val postedAgo = readText(u.optJSONObject("actor")?.opt("subDescription")).orEmpty().replace(Regex("[\\s•]+$"), "").trim()
            LinkedInJs.obj(
                "post_url" to activityUrn?.let { "https://www.linkedin.com/feed/update/$it/" },
                "activity_urn" to activityUrn, "author" to author?.takeIf { it.isNotEmpty() },
                "author_headline" to readText(u.optJSONObject("actor")?.opt("description")),
                "posted_ago" to postedAgo.takeIf { it.isNotEmpty() },
                "text" to text?.takeIf { it.isNotEmpty() }, "image_url" to updateImageUrl(u),
            )
        }

    /**
     * Fallback parser for entity-result cards whose link looks like a post, a /posts/ URL or an
     * activity, share or ugcPost URN.
     */
    fun posts(included: List<JSONObject>): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        val postRx = Regex("/feed/update/|/posts/|urn(?::|%3A)li(?::|%3A)(?:activity|share|ugcPost)", RegexOption.IGNORE_CASE)
        for (el in included) {
            val nav = (el.opt("navigationUrl") as? String)?.takeIf { it.isNotEmpty() } ?: continue
            if (!postRx.containsMatchIn(nav)) continue
            val author = readText(el.opt("title")); val text = readText(el.opt("summary"))
            // A card needs an author title or summary text to be kept.
            if (author.isNullOrEmpty() && text.isNullOrEmpty()) continue
            val storedNav = nav.substringBefore("?")
            // Uses the activity URN from the link, else trackingUrn, else entityUrn.
            val act = activityUrn(nav) ?: LinkedInJs.nonEmptyString(el.opt("trackingUrn")) ?: LinkedInJs.nonEmptyString(el.opt("entityUrn"))
            out += LinkedInJs.obj(
                "post_url" to (if (storedNav.startsWith("http")) storedNav else "https://www.linkedin.com$storedNav"),
                "activity_urn" to act, "author" to author?.takeIf { it.isNotEmpty() },
                "author_headline" to readText(el.opt("primarySubtitle")),
                "posted_ago" to readText(el.opt("secondarySubtitle")),
                "text" to text?.takeIf { it.isNotEmpty() }, "image_url" to imageUrl(el.opt("image")))
        }
        return out
    }

    suspend fun posts(message: JSONObject, keys: QueryKeys, io: LinkedInIO): JSONObject {
        val keywords = ((message.opt("keywords") as? String) ?: "").trim()
        val start = finiteInt(message.opt("start")) ?: 0
        val filters = message.optJSONObject("filters") ?: JSONObject()
        val fromMember = jsList(filters.opt("fromMember")); val fromOrg = jsList(filters.opt("fromOrganization"))
        val hasOther = !fromMember.isNullOrEmpty() || !fromOrg.isNullOrEmpty()
        // A post search needs keywords or a member or organization filter; otherwise no request is
        // made.
        if (keywords.isEmpty() && !hasOther) return LinkedInJs.obj("results" to JSONArray(), "total" to 0, "source" to "none")
        val (res, _) = runGraphql(keys, io) { id -> contentUrl(keywords, start, id, filters) }
        if (!looksExecuted(res)) return failure(res, "post")
        val inc = LinkedInVoyager.included(res!!.json)
        val updateList = updates(inc)
        // The entity-card parser runs only when no Update rows were found.
        val results = updateList.ifEmpty { posts(inc) }
        val updateCount = inc.count { it.opt("\$type") == "com.linkedin.voyager.dash.feed.Update" }
        // consumed counts Update entities when there are any, else entity-result cards, so it
        // tracks whichever parser produced the rows.
        val n = updateCount.takeIf { it > 0 } ?: entityResultCards(inc)
        return LinkedInJs.obj("results" to JSONArray(results), "consumed" to searchConsumed(res.json, n, results.size),
            "total" to searchTotal(res.json), "source" to "graphql", "start" to start)
    }

    /** Static lookup in LinkedInGeoList.all. Ranked EXACT → PREFIX → INCLUDES, capped at [limit]. */
    fun staticGeos(query: String, limit: Int = 8): List<JSONObject> {
        // Queries shorter than two characters after trimming give no hits.
        val needle = query.trim().lowercase()
        if (needle.length < 2) return emptyList()
        val exact = ArrayList<JSONObject>(); val prefix = ArrayList<JSONObject>(); val inc = ArrayList<JSONObject>()
        for ((name, geoId) in LinkedInGeoList.all) {
            val lower = name.lowercase()
            when {
                lower == needle -> exact += LinkedInJs.obj("name" to name, "geoId" to geoId)
                lower.startsWith(needle) -> prefix += LinkedInJs.obj("name" to name, "geoId" to geoId)
                lower.contains(needle) -> inc += LinkedInJs.obj("name" to name, "geoId" to geoId)
            }
            // Scanning stops once 3×limit candidates of any rank are gathered (24 by default), so
            // only entries seen before that point are ranked.
            if (exact.size + prefix.size + inc.size >= limit * 3) break
        }
        // Exact matches come first, then prefix, then substring matches, each in list order.
        return (exact + prefix + inc).take(limit)
    }

    fun guestGeos(data: Any?): List<JSONObject> {
        val elements = LinkedInJs.list(data as? org.json.JSONArray).ifEmpty { LinkedInJs.list((data as? JSONObject)?.opt("elements")) }
        val out = ArrayList<JSONObject>(); val seen = HashSet<String>()
        for (raw in elements) {
            val v = raw as? JSONObject ?: JSONObject()
            // The name must be a truthy String from the first truthy of four keys; otherwise the
            // item is skipped.
            val name = firstTruthyValue(listOf(v.opt("displayName"), v.opt("displayText"), v.opt("text"), v.opt("name"))) as? String ?: continue
            val urn = firstTruthyValue(listOf(v.opt("urn"), v.opt("entityUrn"), v.opt("id")))
            // The geo id is the trailing digit run of the first truthy urn, entityUrn or id; items
            // without one are skipped.
            val geoId = LinkedInVoyager.firstMatch(urn?.let(LinkedInJs::jsString) ?: "", "(\\d+)$") ?: continue
            // Duplicate geo ids keep only their first occurrence.
            if (!seen.add(geoId)) continue
            out += LinkedInJs.obj("geoId" to geoId, "name" to name.trim(), "urn" to "urn:li:geo:$geoId", "text" to name.trim())
        }
        return out
    }

    fun voyagerGeos(data: Any?): List<JSONObject> {
        val obj = data as? JSONObject
        // Reads elements, data.elements and included in that order, and de-duplication spans all
        // three lists.
        val lists = listOfNotNull(obj?.optJSONArray("elements"), obj?.optJSONObject("data")?.optJSONArray("elements"), obj?.optJSONArray("included"))
        val out = ArrayList<JSONObject>(); val seen = HashSet<String>()
        for (list in lists) for (raw in LinkedInJs.list(list)) {
            val v = raw as? JSONObject ?: JSONObject()
            val name = readTextLoose(v.opt("text"))?.takeIf { it.isNotEmpty() }
                ?: readTextLoose(v.opt("title"))?.takeIf { it.isNotEmpty() }
                ?: readTextLoose(v.opt("subtitle"))?.takeIf { it.isNotEmpty() } ?: continue
            var geoId: String? = null
            // URN keys are tried in this order; the first with "geo:" or "geo(" followed by digits
            // supplies the id.
            for (key in listOf("targetUrn", "trackingUrn", "objectUrn", "entityUrn", "urn")) {
                val s = LinkedInJs.nonEmptyString(v.opt(key)) ?: continue
                geoId = LinkedInVoyager.firstMatch(s, "geo[:(](\\d+)") ?: geoId
                if (geoId != null) break
            }
            if (geoId == null || !seen.add(geoId)) continue
            out += LinkedInJs.obj("name" to name, "geoId" to geoId, "urn" to "urn:li:geo:$geoId", "text" to name)
        }
        return out
    }

    suspend fun geos(message: JSONObject, io: LinkedInIO): JSONObject {
        // keywords wins over query; both are trimmed, and fewer than two characters returns an
        // empty list without any request.
        val query = (LinkedInJs.nonEmptyString(message.opt("keywords")) ?: LinkedInJs.nonEmptyString(message.opt("query")) ?: "").trim()
        if (query.length < 2) return LinkedInJs.obj("geos" to JSONArray())
        val staticHits = staticGeos(query)
        // Three or more static hits are returned with no network request.
        if (staticHits.size >= 3) return LinkedInJs.obj("geos" to JSONArray(staticHits))
        val guestUrl = "https://www.linkedin.com/jobs-guest/api/typeaheadHits?typeaheadType=GEO" +
            "&geoTypes=POPULATED_PLACE%2CADMIN_DISTRICT_CITY%2CCOUNTRY_REGION" +
            "&query=${LinkedInVoyager.encodeURIComponent(query)}&origin=JOB_SEARCH_SUGGESTIONS"
        val guest = io.send(LinkedInVoyager.Request(url = guestUrl, headers = mapOf("Accept" to "application/json")))
        // Guest typeahead results are used only if they parse to at least one geo.
        if (guest.ok && truthyBody(guest)) guestGeos(guest.json).takeIf { it.isNotEmpty() }
            ?.let { return LinkedInJs.obj("geos" to JSONArray(it)) }
        // This endpoint's keywords use form encoding, so spaces become "+", unlike the
        // encodeURIComponent used in the guest URL.
        val voyagerUrl = "https://www.linkedin.com/voyager/api/typeahead/hitsV2?keywords=${formEncode(query)}" +
            "&origin=JOB_SEARCH_SUGGESTIONS_GEO&q=type&type=GEO"
        val voyager = io.send(LinkedInVoyager.Request(url = voyagerUrl))
        if (voyager.ok && truthyBody(voyager)) voyagerGeos(voyager.json).takeIf { it.isNotEmpty() }
            ?.let { return LinkedInJs.obj("geos" to JSONArray(it)) }
        // Last resort returns whatever static hits there were, zero to two, possibly an empty
        // list.
        return LinkedInJs.obj("geos" to JSONArray(staticHits))
    }

    /**
     * URLEncoder applies form encoding: "New York" becomes "New+York".
     */
    fun formEncode(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ── Engine router: runs the search on Sales Navigator or the LinkedIn engine and stamps which
    //    engine answered. The engine calls are injected as lambdas.
    suspend fun withEngine(
        message: JSONObject,
        salesNavStatus: suspend () -> JSONObject,
        salesNav: suspend (filters: JSONObject, runtimeFilters: JSONObject?) -> JSONObject,
        linkedin: suspend (msg: JSONObject) -> JSONObject,
    ): JSONObject {
        // Missing or empty engine means "auto"; a value other than linkedin, auto or salesnav
        // skips Sales Navigator and goes straight to the LinkedIn engine with a null fallback
        // reason.
        val engine = LinkedInJs.nonEmptyString(message.opt("engine")) ?: "auto"
        val byEngine = message.optJSONObject("filtersByEngine") as? JSONObject
        // EXPLICIT "linkedin": one pass, LinkedIn-engine filters, engineUsed:"linkedin", no fallback.
        if (engine == "linkedin") {
            // Explicit LinkedIn runs once with the LinkedIn-engine filters and never consults
            // Sales Navigator status.
            val (li, _) = filtersFor(byEngine, message, "linkedin")
            return putPairs(linkedin(li), "engineUsed" to "linkedin")
        }
        // AUTO (and forced "salesnav") both try Sales Navigator FIRST.
        var fallbackReason: String? = null
        if (engine == "auto" || engine == "salesnav") {
            // The seat check runs before any Sales Navigator search; without a seat the search is
            // never attempted.
            val status = salesNavStatus()
            if (!LinkedInJs.truthy(status.opt("available"))) {
                fallbackReason = LinkedInJs.nonEmptyString(status.opt("reason")) ?: "no sales navigator seat"
            } else {
                val (sn, snF) = filtersFor(byEngine, message, "salesnav")
                val result = salesNav(sn, snF)
                val unsupported = LinkedInJs.list(result.opt("unsupportedFilters"))
                // Success means no unsupported filters and no truthy error; empty results still
                // count as success.
                if (unsupported.isEmpty() && !LinkedInJs.truthy(result.opt("error"))) {
                    // Clean Sales Navigator answer (empty results included).
                    return putPairs(result, "engineUsed" to "salesnav")
                }
                // Unsupported filters take priority over an error message as the fallback reason.
                fallbackReason = when {
                    unsupported.isNotEmpty() -> "filters not supported on the Sales Navigator engine: " +
                        unsupported.joinToString(", ") { LinkedInJs.jsString(it) }
                    else -> LinkedInJs.nonEmptyString(result.opt("error")) ?: "sales navigator search failed"
                }
            }
            // FORCED salesnav does NOT fall back: surface the reason instead.
            if (engine == "salesnav") {
                return LinkedInJs.obj("results" to JSONArray(), "total" to null,
                    "source" to "none", "engineUsed" to "none", "error" to fallbackReason)
            }
            // Auto: flat filters without per-engine filters can't be carried over to the LinkedIn engine.
            val flatHasFilters = (message.optJSONObject("filters")?.length() ?: 0) > 0
            // When only flat filters were given, falling back would drop them silently, so the
            // request fails with the Sales Navigator reason instead.
            if (!LinkedInJs.truthy(message.opt("filtersByEngine")) && flatHasFilters) {
                return LinkedInJs.obj(
                    "results" to JSONArray(), "total" to null,
                    "source" to "none", "engineUsed" to "none",
                    "error" to "$fallbackReason (no LinkedIn-engine filters supplied to fall back with)")
            }
        }
        // Fallback: the LinkedIn search with LinkedIn-engine filters.
        val (li, _) = filtersFor(byEngine, message, "linkedin")
        // A null fallback reason is written as JSON null, so the key is always present on fallback
        // results.
        return putPairs(linkedin(li), "engineUsed" to "linkedin", "engineFallbackReason" to fallbackReason)
    }

    /**
     * Returns the message to pass on and the runtime filters to pass to Sales Navigator; the
     * LinkedIn lambda uses only the first.
     */
    private fun filtersFor(byEngine: JSONObject?, msg: JSONObject, engine: String): Pair<JSONObject, JSONObject?> {
        // Without per-engine filters the original message is passed as is, and the runtime filters
        // may be null.
        if (byEngine == null) return msg to msg.optJSONObject("filters")
        // Copy so the caller's message isn't mutated.
        val adjusted = JSONObject(msg.toString())
        val engineFilters = byEngine.optJSONObject(engine)
        // A missing entry for the engine becomes an empty filters object, so flat filters never
        // leak into that engine's search.
        adjusted.put("filters", engineFilters ?: JSONObject())
        return adjusted to (engineFilters ?: JSONObject())
    }

    /**
     * Mutates the result in place and returns the same object; nulls are stored as JSONObject.NULL
     * so the keys remain present.
     */
    private fun putPairs(result: JSONObject, vararg pairs: Pair<String, Any?>): JSONObject {
        for ((k, v) in pairs) result.put(k, v ?: JSONObject.NULL)
        return result
    }

    fun firstTruthyValue(values: List<Any?>): Any? = values.firstOrNull { LinkedInJs.truthy(it) }
    /**
     * Picks the first key with a truthy value and returns it only if it is a String; a truthy
     * non-string there yields null even if a later key holds a string.
     */
    fun firstTruthyString(item: JSONObject, keys: List<String>): String? =
        keys.firstOrNull { LinkedInJs.truthy(item.opt(it)) }?.let { item.opt(it) as? String }
    /**
     * Reads only a leading unsigned decimal: "1.2K" gives 1.2, ".5" gives 0.5, and "" or "." give
     * null.
     */
    fun parseFloat(s: String): Double? =
        LinkedInVoyager.firstMatch(s, "^\\s*(\\d+\\.?\\d*|\\.\\d+)")?.toDoubleOrNull()
}
