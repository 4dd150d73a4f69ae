/*
 * Builds a Voyager job-card search URL from keywords and filter keys, fetches one page through
 * LinkedInPhone, and turns the returned JSON into Result rows. The path is search → url (with
 * exact and encode) → LinkedInPhone.call → parse, which indexes the response's included entities
 * by URN and then maps each job card. Parse joins every card to its posting and company entities
 * to fill in location, workplace type, posting time, salary and logo. Logo is a recursive walker
 * that digs an image URL out of the several nested shapes a logo can take.
 */
package company.thetool.everything.linkedin

import java.net.URLEncoder
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** Native LinkedIn job search — Voyager `voyagerJobsDashJobCards`, mapped to [Result]. */
object LinkedInJobs {

    data class Result(
        val jobId: String?,
        val title: String,
        val company: String,
        val logoUrl: String?,
        val companyId: String?,
        val companyUrl: String?,
        val location: String?,
        val remoteType: String?,
        val description: String?,
        val applyUrl: String?,
        val postedAt: Instant?,
        val salary: String?,
    ) {
        /**
         * Falls back jobId → applyUrl → title; parse builds applyUrl only from jobId, so a parsed
         * result without a jobId is keyed by title alone.
         */
        val id: String get() = jobId ?: applyUrl ?: title
    }

    /**
     * Each field holds keys of the private code maps below; keys missing from a map are dropped by
     * url without error.
     */
    data class Filters(
        val geoId: String? = null,
        val datePosted: String? = null,
        val remote: Set<String> = emptySet(),
        val experience: Set<String> = emptySet(),
        val jobType: Set<String> = emptySet(),
        val easyApply: Boolean = false,
    )

    /**
     * Consumed counts every job card seen, including cards dropped for lacking a title, so it can
     * exceed results.size.
     */
    data class Page(val results: List<Result>, val total: Int?, val consumed: Int, val error: String?)

    // label → geo id ("Anywhere" has no id)
    val geos: List<Pair<String, String>> = listOf(
        "Anywhere" to "",
        "United States" to "103644278", "United Kingdom" to "101165590", "Canada" to "101174742",
        "Israel" to "101620260", "Germany" to "101282230", "France" to "105015875",
        "Netherlands" to "102890719", "Spain" to "105646813", "Ireland" to "104738515",
        "Australia" to "101452733", "India" to "102713980", "Singapore" to "102454443",
        "New York City Area" to "90000070", "San Francisco Bay Area" to "90000084",
        "Greater London" to "90009496", "Los Angeles Area" to "90000090",
        "Greater Seattle" to "100546920", "Austin, Texas Area" to "90000094", "Chicago Area" to "103112676",
    )
    /**
     * Lookup tables from filter keys to the codes url writes into selectedFilters.
     */
    private val timePosted = mapOf("24h" to "r86400", "week" to "r604800", "month" to "r2592000")
    private val experienceCodes = mapOf(
        "internship" to "1", "entry" to "2", "associate" to "3",
        "mid_senior" to "4", "director" to "5", "executive" to "6",
    )
    private val jobTypeCodes = mapOf("full_time" to "F", "part_time" to "P", "contract" to "C", "temporary" to "T", "internship" to "I")
    private val workplaceCodes = mapOf("on_site" to "1", "remote" to "2", "hybrid" to "3")

    /** Phrase-quote loose queries so LinkedIn matches them exactly. Leaves already-structured
     *  queries (quotes or AND/OR/NOT) intact. */
    fun exact(raw: String): String {
        val t = raw.trim()
        // Examples: `rust dev` becomes `"rust dev"`, while `a AND b` and `"x"` are returned as
        // they are; the operator check needs uppercase words with whitespace on both sides, so `a
        // and b` is still quoted.
        if (t.isEmpty() || t.contains("\"") || Regex("\\s(AND|OR|NOT)\\s").containsMatchIn(t)) return t
        return "\"$t\""
    }

    /**
     * URLEncoder does form encoding, so spaces come out as `+`; this switches them to %20 and
     * turns `!'()~*` back into literal characters.
     */
    private fun encode(s: String): String = URLEncoder.encode(s, "UTF-8")
        .replace("+", "%20").replace("%21", "!").replace("%27", "'").replace("%28", "(")
        .replace("%29", ")").replace("%7E", "~").replace("%2A", "*")

    fun url(keywords: String, filters: Filters, start: Int, count: Int): String {
        val p = mutableListOf("origin:JOB_SEARCH_PAGE_SEARCH_BUTTON")
        val q = exact(keywords)
        // Parentheses delimit the query's own structure, so any inside the keywords are encoded
        // again after encode restored them.
        if (q.isNotEmpty()) p += "keywords:" + encode(q).replace("(", "%28").replace(")", "%29")
        // an empty id or 92000000 adds no location filter
        val geo = filters.geoId.let { it?.takeIf { x -> x.isNotEmpty() && x != "92000000" } }
        if (geo != null) p += "locationUnion:(geoId:$geo)"

        val sf = mutableListOf<String>()
        filters.datePosted?.let { timePosted[it] }?.let { sf += "timePostedRange:List($it)" }
        // Sorting gives the same URL for the same set whatever its iteration order, e.g.
        // {mid_senior, entry} → experience:List(2,4).
        val exp = filters.experience.mapNotNull { experienceCodes[it] }.sorted()
        if (exp.isNotEmpty()) sf += "experience:List(${exp.joinToString(",")})"
        val jt = filters.jobType.mapNotNull { jobTypeCodes[it] }.sorted()
        if (jt.isNotEmpty()) sf += "jobType:List(${jt.joinToString(",")})"
        val wp = filters.remote.mapNotNull { workplaceCodes[it] }.sorted()
        if (wp.isNotEmpty()) sf += "workplaceType:List(${wp.joinToString(",")})"
        if (filters.easyApply) sf += "applyWithLinkedin:true"
        if (sf.isNotEmpty()) p += "selectedFilters:(${sf.joinToString(",")})"

        p += "queryContext:(primaryHitType:JOBS,spellCorrectionEnabled:true)"
        p += "spellCorrectionEnabled:true"
        // Start and count are inserted unchecked.
        return "https://www.linkedin.com/voyager/api/voyagerJobsDashJobCards" +
            "?decorationId=com.linkedin.voyager.dash.deco.jobs.search.JobSearchCardsCollection-174" +
            "&count=$count&q=jobSearch&start=$start&query=(${p.joinToString(",")})"
    }

    /** One page → mapped results (+ server total). */
    suspend fun search(keywords: String, filters: Filters, start: Int, count: Int = 25): Page {
        // Without a connection no request is made and the Page carries only the error text.
        if (!LinkedInPhone.isConnected())
            return Page(emptyList(), null, 0, "No LinkedIn cookies on this phone")
        val response = LinkedInPhone.call(LinkedInVoyager.Request(url(keywords, filters, start, count)))
        val root = response.json as? JSONObject
        if (!response.ok || root == null)
            // With no error text from the response, the HTTP status is put into the message
            // instead.
            return Page(emptyList(), null, 0, response.error ?: "LinkedIn job search failed (${response.status})")
        val (results, consumed) = parse(root)
        // Total is kept only when the JSON value is an Int; any other type leaves it null.
        val total = root.optJSONObject("data")?.optJSONObject("paging")?.opt("total") as? Int
        return Page(results, total, maxOf(consumed, results.size), null)
    }

    // ---- normalization -----------------------------------------------------

    /** Leaf `{text:…}` or plain string → string. */
    private fun text(v: Any?): String? = when (v) {
        is String -> v
        is JSONObject -> v.opt("text") as? String
        else -> null
    }

    /**
     * Takes the first run of six or more digits, e.g. `urn:li:fsd_jobPosting:3912345678` →
     * `3912345678`; shorter runs give null.
     */
    private fun jobId(urn: String?): String? =
        urn?.let { Regex("\\d{6,}").find(it)?.value }

    /** Walks a logo/image structure down to an image URL (rootUrl + first artifact path segment),
     *  following nested image, resolution-result and detail-data keys up to depth 8. */
    fun logo(v: Any?, depth: Int = 0): String? {
        // The depth cap bounds the recursion on deeply nested input.
        if (depth >= 8) return null
        val o = v as? JSONObject ?: return null
        val root = o.opt("rootUrl") as? String
        val arts = o.optJSONArray("artifacts")
        if (root != null && arts != null && arts.length() > 0) {
            // Artifacts are sorted by ascending width, with a missing width sorting last, so the
            // smallest usable image of a known size wins.
            val sorted = LinkedInJs.objects(arts).sortedWith(LinkedInJobsLogoComparator())
            return sorted.firstNotNullOfOrNull { art -> (art.opt("fileIdentifyingUrlPathSegment") as? String)?.let { root + it } }
        }
        // An object with only one key is treated as a wrapper when that key contains a dot, and
        // its value is unwrapped.
        if (o.length() == 1) {
            val k = o.keys().next()
            if (k.contains(".")) return logo(o.opt(k), depth + 1)
        }
        // Only the first present, non-null key is followed; when that branch yields null, the
        // later keys are not tried.
        for (k in listOf("companyResolutionResult", "logoResolutionResult", "image", "vectorImage", "croppedImage")) {
            if (o.has(k) && !o.isNull(k)) return logo(o.opt(k), depth + 1)
        }
        // A plain `logo` key is followed only in the first three levels.
        if (depth < 3 && o.has("logo")) return logo(o.opt("logo"), depth + 1)
        val dd = o.optJSONArray("attributes")?.optJSONObject(0)?.let {
            it.optJSONObject("detailData") ?: it.optJSONObject("detailDataUnion")
        } ?: return null
        // Named logo or picture entries in the detail data are tried in this order before the
        // detail data's own image keys.
        return (listOf("nonEntityCompanyLogo", "companyLogo", "nonEntityProfilePicture", "profilePicture")
            .asSequence().mapNotNull { k -> dd.optJSONObject(k)?.let { e -> logo(e.opt("vectorImage") ?: e.opt("image") ?: e.opt("logo"), depth + 1) } }.firstOrNull())
            ?: logo(dd.opt("vectorImage") ?: dd.opt("image") ?: dd.opt("logo"), depth + 1)
    }

    fun parse(data: JSONObject): Pair<List<Result>, Int> {
        // Entities are indexed under both entityUrn and objectUrn, and a later entity with the
        // same URN replaces the earlier one.
        val included = LinkedInJs.objects(data.optJSONArray("included") ?: JSONArray())
        val byUrn = LinkedHashMap<String, JSONObject>()
        val postings = LinkedHashMap<String, JSONObject>()
        for (it in included) {
            (it.opt("entityUrn") as? String)?.let { u -> byUrn[u] = it }
            (it.opt("objectUrn") as? String)?.let { u -> byUrn[u] = it }
            val t = it.opt("\$type") as? String ?: ""
            // Postings are entities whose type names JobPosting but not Card, so they never
            // overlap the cards mapped below.
            if (t.contains("JobPosting") && !t.contains("Card")) (it.opt("entityUrn") as? String)?.let { u -> postings[u] = it }
        }

        // The first pattern detects a trailing workplace tag; the second also eats the whitespace
        // before it so the tag can be cut out.
        val workplaceSuffix = Regex("\\((Hybrid|Remote|On[- ]?site)\\)\\s*$", RegexOption.IGNORE_CASE)
        val workplaceStrip = Regex("\\s*\\((Hybrid|Remote|On[- ]?site)\\)\\s*$", RegexOption.IGNORE_CASE)

        var consumed = 0
        val results = included.mapNotNull { card ->
            val t = card.opt("\$type") as? String ?: ""
            // A card is recognised by its type or by having jobPostingTitle, and it is counted
            // before the title check can drop it.
            if (!t.contains("JobPostingCard") && !card.has("jobPostingTitle")) return@mapNotNull null
            consumed++

            val title = text(card.opt("jobPostingTitle")) ?: text(card.opt("title")) ?: return@mapNotNull null
            val company = text(card.opt("primaryDescription")) ?: ""
            val loc = text(card.opt("secondaryDescription"))
            val tert = text(card.opt("tertiaryDescription"))?.lowercase()
            val postingUrn = (card.opt("jobPosting") ?: card.opt("*jobPosting")) as? String
            val posting = postingUrn?.let { postings[it] }
            val jobId = jobId(postingUrn) ?: jobId(card.opt("entityUrn") as? String)

            var remote: String? = null
            // Workplace type is taken from the tertiary text first, then from a location suffix,
            // then from the posting; a tertiary text with no match leaves null and lets the next
            // source try.
            if (tert != null) remote = when {
                "remote" in tert -> "remote"; "hybrid" in tert -> "hybrid"
                "on-site" in tert || "on site" in tert -> "on_site"; else -> null
            }
            if (remote == null && loc != null) {
                workplaceSuffix.find(loc)?.value?.lowercase()?.let {
                    // Example: `Berlin, Germany (Hybrid)` gives remote "hybrid" and cleanLoc
                    // `Berlin, Germany`; any suffix that is neither remote nor hybrid counts as
                    // on_site.
                    remote = when { "remote" in it -> "remote"; "hybrid" in it -> "hybrid"; else -> "on_site" }
                }
            }
            if (remote == null && posting != null) {
                posting.optJSONArray("workplaceTypes")?.let { wt ->
                    val codes = LinkedInJs.list(wt).mapNotNull { (it as? String)?.substringAfterLast(":") }
                    remote = when {
                        "2" in codes -> "remote"; "3" in codes -> "hybrid"; "1" in codes -> "on_site"; else -> null
                    }
                }
            }
            val cleanLoc = loc?.replace(workplaceStrip, "")?.trim()

            // Both values are read as epoch milliseconds, and listedAt is preferred when both are
            // present.
            val listedAt = (posting?.opt("listedAt") as? Number)?.let { it.toLong() }
                ?: (posting?.opt("originalListedAt") as? Number)?.let { it.toLong() }
            val postedAt = listedAt?.let { Instant.ofEpochMilli(it) }

            val logoAttr = card.optJSONObject("logo")?.optJSONArray("attributes")?.optJSONObject(0)
            // The company logo URN can sit under three different detail keys; the first found is
            // used for both the company lookup and companyId.
            val companyLogoUrn = (logoAttr?.optJSONObject("detailData")?.opt("*companyLogo") as? String)
                ?: (logoAttr?.optJSONObject("detailDataUnion")?.opt("companyLogo") as? String)
                ?: (logoAttr?.optJSONObject("detailData")?.opt("companyLogo") as? String)
            val co = companyLogoUrn?.let { byUrn[it] }
            // The trailing digits of the URN become the id, e.g. `urn:li:fsd_company:12345` →
            // `12345`.
            val companyId = (companyLogoUrn ?: co?.opt("entityUrn") as? String)?.let { Regex("\\d+$").find(it)?.value }
            val slug = co?.opt("universalName") as? String

            val logoObj = (card.opt("*logo") as? String)?.let { byUrn[it] }
                ?: (card.opt("*companyLogo") as? String)?.let { byUrn[it] }
            // The card's inline logo fields are tried before the referenced entities and the
            // posting's company details.
            val logoUrl = logo(card.opt("logo")) ?: logo(card.opt("companyLogo")) ?: logo(card.opt("image"))
                ?: logo(logoObj) ?: logo(co)
                ?: logo(posting?.optJSONObject("companyDetails")?.opt("logoResolutionResult"))
                ?: logo(posting?.opt("logo"))

            // Both links are derived values: the apply URL from jobId and the company URL from the
            // company's universalName, each null when its source is missing.
            Result(
                jobId = jobId,
                title = title,
                company = company,
                logoUrl = logoUrl,
                companyId = companyId,
                companyUrl = slug?.let { "https://www.linkedin.com/company/$it/" },
                location = cleanLoc,
                remoteType = remote,
                description = text(posting?.opt("description")),
                applyUrl = jobId?.let { "https://www.linkedin.com/jobs/view/$it/" },
                postedAt = postedAt,
                salary = text(posting?.opt("formattedSalaryDescription")),
            )
        }
        return results to consumed
    }
}
