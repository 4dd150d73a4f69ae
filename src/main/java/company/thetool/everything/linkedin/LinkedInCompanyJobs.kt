/*
 * Lists a company's LinkedIn guest job postings, optionally fetches each job's detail page, and
 * can post the merged result to the app's ingest endpoint. fetchList pages through search results
 * and parses each card with regex HTML helpers. It keeps the first card seen per job id. sync then
 * spends a detail-fetch budget on jobs not in the skip list and merges list fields with
 * parseDetail fields into one JSON record per job. syncAndIngest wraps sync, sends the jobs array
 * in a single POST and reports counts from the response.
 */
package company.thetool.everything.linkedin

import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * LinkedIn jobs-guest client. The list walks 10 per page up to start 1000, filtered to
 * Worldwide (geoId 92000000) and deduped by jobPosting id; details are fetched per job
 * within the sync loop.
 */
object LinkedInCompanyJobs {
    const val LIST_URL = "https://www.linkedin.com/jobs-guest/jobs/api/seeMoreJobPostings/search"
    const val DETAIL_URL = "https://www.linkedin.com/jobs-guest/jobs/api/jobPosting"
    /**
     * Step added to start after each page; with MAX_START inclusive, starts run 0, 10, …, 1000, so
     * at most 101 list requests.
     */
    const val PAGE_SIZE = 10
    const val MAX_START = 1000
    /**
     * Pause after every list page and after every detail attempt in sync.
     */
    const val DELAY_MS = 350L
    const val WORLDWIDE = "92000000"

    // ─── HTML text helpers (regex) ───
    fun decodeEntities(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ")
        .replace(Regex("&#(\\d+);")) { (it.groupValues[1].toIntOrNull() ?: 0).mod(65536).toChar().toString() }
        .replace("&amp;", "&")

    /**
     * Tags are removed before entities are decoded, so encoded markup such as &lt;b&gt; survives
     * as literal text; whitespace runs collapse to one space.
     */
    fun stripTags(s: String): String =
        decodeEntities(s.replace(Regex("<[^>]+>"), "")).replace(Regex("\\s+"), " ").trim()

    /**
     * Patterns are compiled case-insensitively; null when nothing matches or the group did not
     * take part in the match.
     */
    private fun firstGroup(html: String, pattern: String, group: Int): String? =
        Regex(pattern, RegexOption.IGNORE_CASE).find(html)?.groups?.get(group)?.value

    /** attr value from the element carrying `class="…cls…"`, with attr after or before the class. */
    fun firstAttr(html: String, cls: String, attr: String): String? {
        // First tries the attribute after the class inside the same tag, then before it; cls and
        // attr are spliced into the regex unescaped.
        firstGroup(html, """<[a-z0-9]+\b[^>]*class="[^"]*\b$cls\b[^"]*"[^>]*\b$attr="([^"]*)"""", 1)?.let { return decodeEntities(it) }
        return firstGroup(html, """<[a-z0-9]+\b[^>]*\b$attr="([^"]*)"[^>]*class="[^"]*\b$cls\b""", 1)?.let(::decodeEntities)
    }

    /**
     * Group 1 is the tag name and the \1 backreference needs a closing tag of that name; the lazy
     * body (group 2) ends at the first such closing tag.
     */
    private fun byClass(cls: String): String =
        """<([a-z0-9]+)\b[^>]*class="[^"]*\b$cls\b[^"]*"[^>]*>([\s\S]*?)</\1>"""

    fun firstText(html: String, cls: String): String? =
        firstGroup(html, byClass(cls), 2)?.let(::stripTags)

    /**
     * Same element pattern as firstText but over every match, each body reduced to plain text.
     */
    fun allTexts(html: String, cls: String): List<String> =
        LinkedInJs.allMatches(html, byClass(cls), true).map { stripTags(it[2]) }

    /**
     * Keeps the inner markup, only trimmed.
     */
    fun firstInnerHtml(html: String, cls: String): String? =
        firstGroup(html, byClass(cls), 2)?.trim()

    /**
     * "/jobs/view/senior-engineer-12345?trk=x" gives "12345" by skipping the slug up to its last
     * hyphen; the digits must be followed by /, ?, # or the end.
     */
    fun jobIdFromUrl(url: String?): String? =
        url?.takeIf { it.isNotEmpty() }?.let { LinkedInVoyager.firstMatch(it, """/jobs/view/(?:[^?]*-)?(\d+)(?:[/?#]|$)""") }

    /**
     * The entity URN attribute wins; the full-link href is only parsed when no URN is present.
     */
    fun jobIdFromCard(card: String): String? {
        LinkedInVoyager.firstMatch(card, """data-entity-urn="urn:li:jobPosting:(\d+)"""")?.let { return it }
        val link = firstAttr(card, "base-card__full-link", "href") ?: return null
        return jobIdFromUrl(link)
    }

    /**
     * Checks run in order on the lowercased text, so "Remote or Hybrid" yields "Remote";
     * whole-word matching keeps "remotely" from counting.
     */
    fun remoteType(location: String?): String? {
        val loc = location?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            Regex("""\bremote\b""").containsMatchIn(loc) -> "Remote"
            Regex("""\bhybrid\b""").containsMatchIn(loc) -> "Hybrid"
            Regex("""\bon[- ]site\b""").containsMatchIn(loc)
                || Regex("""\bonsite\b""").containsMatchIn(loc)
                || Regex("""\bin[- ]office\b""").containsMatchIn(loc) -> "On-site"
            else -> null
        }
    }

    /**
     * Takes the first digit run, commas allowed: "1,234 applicants" gives 1234 and "Over 200
     * applicants" gives 200; a run too big for Int gives null.
     */
    fun applicantCount(text: String?): Int? {
        if (text.isNullOrEmpty()) return null
        return LinkedInVoyager.firstMatch(text, """(\d[\d,]*)""")?.replace(",", "")?.toIntOrNull()
    }

    /** UTC ISO-8601 timestamp for a plain date or an offset date-time, or null. */
    fun isoDate(s: String): String? {
        val out = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // A bare yyyy-MM-dd value is read as midnight UTC and printed with .000Z; non-lenient
        // parsing turns month 13 into null instead of rolling over.
        if (s.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
            val f = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            return runCatching { out.format(f.parse(s)!!) }.getOrNull()
        }
        // Any other input must be a full offset date-time, shifted to UTC; a parse failure returns
        // null.
        return runCatching { out.format(Date.from(OffsetDateTime.parse(s).toInstant())) }.getOrNull()
    }

    // ─── Parsers ───
    fun parseList(html: String): MutableList<JSONObject> {
        val out = mutableListOf<JSONObject>()
        // Each <li> block, up to its first </li>, is treated as one job card.
        for (m in LinkedInJs.allMatches(html, "<li\\b[\\s\\S]*?</li>", true)) {
            val card = m[0]
            // Cards with no recoverable job id are dropped.
            val id = jobIdFromCard(card) ?: continue
            val href = firstAttr(card, "base-card__full-link", "href")
            val location = firstText(card, "job-search-card__location")
            // Falls back to the --new listdate variant when the plain one gives nothing per
            // LinkedInJs.nonEmpty.
            val rawDate = LinkedInJs.nonEmpty(firstAttr(card, "job-search-card__listdate", "datetime"))
                ?: firstAttr(card, "job-search-card__listdate--new", "datetime")
            // applyUrl drops the query string from the card link, or builds a view URL from the id
            // when there is no link.
            out.add(LinkedInJs.obj(
                "linkedinJobId" to id,
                "title" to firstText(card, "base-search-card__title"),
                "location" to location,
                "remoteType" to remoteType(location),
                "postedAt" to LinkedInJs.nonEmpty(rawDate)?.let { isoDate(it) },
                "applyUrl" to (LinkedInJs.nonEmpty(href)?.split("?")?.get(0) ?: "https://www.linkedin.com/jobs/view/$id/"),
            ))
        }
        return out
    }

    /** Labelled job-criteria rows: seniority, employment type, job function, industries. */
    fun criteria(html: String): JSONObject {
        // Rows are kept as lowercased label and raw value; rows missing either side are skipped.
        val crit = mutableListOf<Pair<String, String>>()
        val critRe = """<li\b[^>]*class="[^"]*\bdescription__job-criteria-item\b[^"]*"[^>]*>([\s\S]*?)</li>"""
        for (m in LinkedInJs.allMatches(html, critRe, true)) {
            val item = m[1]
            val label = LinkedInJs.nonEmpty(firstText(item, "description__job-criteria-subheader"))
                ?: firstGroup(item, "<h3[^>]*>([\\s\\S]*?)</h3>", 1)?.let(::stripTags) ?: ""
            val value = firstText(item, "description__job-criteria-text") ?: ""
            if (label.isNotEmpty() && value.isNotEmpty()) crit.add(label.lowercase() to value)
        }
        // Returns the value of the first row whose label contains any key, so page order settles
        // duplicates; "industry" also catches a singular label.
        fun find(vararg keys: String): String? = crit.firstOrNull { (l, _) -> keys.any { l.contains(it) } }?.second
        return LinkedInJs.obj(
            "seniorityLevel" to find("seniority"),
            "employmentType" to find("employment"),
            "jobFunction" to find("job function"),
            "industries" to find("industries", "industry"),
        )
    }

    fun parseDetail(html: String): JSONObject {
        // When the first caption is empty, all captions are scanned for a non-empty one.
        val applicantsText = LinkedInJs.nonEmpty(firstText(html, "num-applicants__caption"))
            ?: allTexts(html, "num-applicants__caption").firstOrNull { it.isNotEmpty() }
        // The criteria object becomes the result, and the description, count and full page HTML
        // are added to it.
        val out = criteria(html)
        out.put("description", LinkedInJs.wrap(firstInnerHtml(html, "show-more-less-html__markup")))
        out.put("applicantCount", LinkedInJs.wrap(applicantCount(applicantsText)))
        out.put("rawHtml", html)
        return out
    }

    // ─── Fetch ───
    /** Fetch one guest URL; the body is the raw text when the response has no JSON. ok=false when the response isn't ok. */
    suspend fun fetchHtml(url: String, io: LinkedInIO): Triple<Boolean, Int, String> {
        val res = io.send(LinkedInVoyager.Request(url))
        if (!res.ok) return Triple(false, res.status, "")
        // A response parsed as JSON yields an empty body, since only HTML is parsed.
        return Triple(true, res.status, if (res.json == null) res.text else "")
    }

    suspend fun fetchList(companyId: String, io: LinkedInIO): List<JSONObject> {
        // Insertion order follows the listing, and getOrPut keeps the first card seen for each id.
        val byId = LinkedHashMap<String, JSONObject>()
        var start = 0
        while (start <= MAX_START) {
            val url = "$LIST_URL?f_C=${LinkedInVoyager.encodeURIComponent(companyId)}" +
                "&geoId=$WORLDWIDE&start=$start"
            val (ok, status, html) = fetchHtml(url, io)
            // Any failed page ends paging with what was gathered; a 429 first waits two seconds.
            if (!ok) {
                if (status == 429) delay(2000)
                break
            }
            val page = parseList(html)
            val before = byId.size
            for (c in page) {
                val id = c.getString("linkedinJobId")
                byId.getOrPut(id) { c }
            }
            // Stops on an empty page or one adding no new ids, so a server repeating the same page
            // cannot loop up to MAX_START.
            if (page.isEmpty() || byId.size == before) break
            delay(DELAY_MS)
            start += PAGE_SIZE
        }
        return byId.values.toList()
    }

    /** null when the fetch failed. */
    suspend fun detail(jobId: String, io: LinkedInIO): JSONObject? {
        val url = "$DETAIL_URL/${LinkedInVoyager.encodeURIComponent(jobId)}"
        val (ok, _, html) = fetchHtml(url, io)
        return if (ok) parseDetail(html) else null
    }

    /** Job detail with ok/jobId; a failed fetch gives {ok:false,error:"fetch failed"}. */
    suspend fun jobDetailAction(jobId: String, io: LinkedInIO): JSONObject {
        val d = detail(jobId, io) ?: return LinkedInJs.obj("ok" to false, "error" to "fetch failed")
        return d.put("ok", true).put("jobId", jobId)
    }

    suspend fun sync(linkedinCompanyId: String?, maxDetailFetches: Int?, skipJobIds: List<String>, io: LinkedInIO): JSONObject {
        // Only digit strings pass; null or "abc" returns an error object before any request.
        val cid = if (linkedinCompanyId != null && Regex("^\\d+$").matches(linkedinCompanyId)) linkedinCompanyId
            else return LinkedInJs.obj("ok" to false, "error" to "invalid linkedinCompanyId (must be numeric)")
        val company = fetchList(cid, io)
        // Holds the ids whose detail fetch is skipped; it does not filter them out of the output.
        val want = skipJobIds.toSet()
        // A null budget means zero detail fetches; each attempt spends one, success or failure.
        // With budget 2 and the first job skipped, jobs two and three are fetched.
        var budget = maxDetailFetches ?: 0
        var fetched = 0; var failed = 0
        val jobs = JSONArray()
        for (c in company) {
            val id = c.getString("linkedinJobId")
            var d: JSONObject? = null
            if (!want.contains(id) && budget > 0) {
                d = detail(id, io)
                budget--
                if (d != null) fetched++ else failed++
                delay(DELAY_MS)
            }
            // Every listed job is emitted; detail fields are null and detailFetched false when no
            // detail was fetched.
            jobs.put(LinkedInJs.obj(
                "linkedinJobId" to id,
                "title" to c.opt("title"), "location" to c.opt("location"),
                "remoteType" to c.opt("remoteType"), "postedAt" to c.opt("postedAt"),
                "applyUrl" to c.opt("applyUrl"),
                "detailFetched" to (d != null),
                "description" to d?.opt("description"),
                "seniorityLevel" to d?.opt("seniorityLevel"),
                "employmentType" to d?.opt("employmentType"),
                "jobFunction" to d?.opt("jobFunction"),
                "industries" to d?.opt("industries"),
                "applicantCount" to d?.opt("applicantCount"),
                "rawHtml" to d?.opt("rawHtml"),
            ))
        }
        return LinkedInJs.obj(
            "ok" to true, "linkedinCompanyId" to cid,
            "listed" to company.size, "detailFetched" to fetched, "detailFailed" to failed,
            "jobs" to jobs,
        )
    }

    /** Runs [sync] and posts the jobs to the company's ingest endpoint. */
    suspend fun syncAndIngest(
        linkedinCompanyId: String?, companyId: String?, maxDetailFetches: Int?,
        skipJobIds: List<String>, io: LinkedInIO,
    ): JSONObject {
        val result = sync(linkedinCompanyId, maxDetailFetches, skipJobIds, io)
        // The sync result is returned unchanged when sync failed or no app companyId was given.
        if (!result.optBoolean("ok") || companyId.isNullOrEmpty()) return result
        val jobs = result.optJSONArray("jobs") ?: JSONArray()
        val ing = LinkedInAppApi.call("POST",
            "/api/companies/${LinkedInVoyager.encodeURIComponent(companyId)}/linkedin-jobs/ingest",
            LinkedInJs.obj("linkedinCompanyId" to result.opt("linkedinCompanyId"), "jobs" to jobs))
        val out = LinkedInJs.obj(
            "linkedinCompanyId" to result.opt("linkedinCompanyId"),
            "companyId" to companyId,
            "listed" to result.opt("listed"),
            "detailFetched" to result.opt("detailFetched"),
            "detailFailed" to result.opt("detailFailed"),
        )
        if (!ing.ok) {
            out.put("ok", false)
            // The server's error text is used when present, else the HTTP status.
            out.put("error", LinkedInJs.nonEmptyString(ing.obj?.opt("error")) ?: "ingest HTTP ${ing.status}")
            return out
        }
        out.put("ok", true)
        // Counts jobs whose detail was fetched, i.e. those sent with a description.
        out.put("descriptionsSent", LinkedInJs.objects(jobs).count { it.optBoolean("detailFetched") })
        // Counts are read only from a body that parsed as JSON; otherwise they become JSON null
        // and a warning is added.
        out.put("ingested", (if (ing.json != null) ing.obj?.opt("upserted") else null) ?: JSONObject.NULL)
        out.put("removed", (if (ing.json != null) ing.obj?.opt("removed") else null) ?: JSONObject.NULL)
        if (ing.json == null) out.put("warning", "ingest returned an unreadable body; counts unknown")
        return out
    }
}
