/*
 * Builds a person-profile result object from Voyager responses. personProfileDetail picks a vanity
 * id or a profile URN, fetches the profile, then fetches its experience section through the same
 * LinkedInIO. The experience JSON goes through entityComponents and experienceForDisplay, which
 * turn nested entityComponent nodes into at most five role objects, and then through
 * attachCompanyLogos, which adds logoUrl and companyDomain from company lookups. Failures before
 * the profile is found return ok=false with an error string, while a failed experience request
 * only leaves experience empty.
 */
package company.thetool.everything.linkedin

import java.net.URI
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/**
 * A person's profile plus its experience history, fetched through the Voyager API.
 */
object LinkedInProfileDetail {

    /** Returns an `ok` / `error` result object with the profile fields and its experience. */
    suspend fun personProfileDetail(linkedinUrl: String?, passedUrn: String?, io: LinkedInIO): JSONObject {
        // When a vanity id is found it decides the request, even if a URN was also passed.
        val publicId = LinkedInVoyager.vanity(linkedinUrl)
        // An empty URN counts as absent, a value already starting with "urn:li:" is kept, and a
        // bare id such as "abc" becomes "urn:li:fsd_profile:abc".
        val profileUrn = passedUrn?.takeIf { it.isNotEmpty() }?.let {
            if (it.startsWith("urn:li:")) it else "urn:li:fsd_profile:$it"
        }
        // With neither identifier there is nothing to request, so no call is made.
        if (profileUrn == null && publicId == null) {
            return LinkedInJs.obj("ok" to false, "error" to "missing linkedin_url or profileUrn")
        }

        // profileUrn is non-null in this branch because the check above returned when both
        // identifiers were null.
        val response = if (publicId == null) {
            io.send(LinkedInVoyager.profileByUrn(profileUrn!!, "https://www.linkedin.com/feed/"))
        } else {
            io.send(LinkedInVoyager.profileByVanity(publicId))
        }
        // A non-ok response stops here with its status in the message, for example "HTTP 404".
        if (!response.ok) return LinkedInJs.obj("ok" to false, "error" to "HTTP ${response.status}")

        val profile = LinkedInProfileParse.pickProfile(response.json, profileUrn, publicId)
            ?: return LinkedInJs.obj("ok" to false, "error" to "Profile not found in response")

        // The URN read back from the profile, not the passed one, keys the experience request and
        // is returned as profileUrn.
        val entityUrn = LinkedInJs.nonEmptyString(profile.opt("entityUrn"))
        var experience: List<JSONObject> = emptyList()
        if (entityUrn != null) {
            val expResponse = io.send(LinkedInVoyager.profileSection(entityUrn, "experience"))
            // A failed experience request is not an error: the result stays ok=true with an empty
            // experience array.
            if (expResponse.ok) {
                // A null body becomes JSONObject.NULL, which the walkers treat as having no
                // components.
                val expData = expResponse.json ?: JSONObject.NULL
                experience = attachCompanyLogos(experienceForDisplay(expData), expData, io)
            }
        }

        // name joins firstName and lastName, skipping missing or empty parts, so only "Ada" gives
        // "Ada".
        return LinkedInJs.obj(
            "ok" to true,
            "name" to listOfNotNull(profile.opt("firstName") as? String, profile.opt("lastName") as? String)
                .filter { it.isNotEmpty() }.joinToString(" "),
            "headline" to (profile.opt("headline") as? String),
            "summary" to (profile.opt("summary") as? String),
            "location" to LinkedInProfileParse.location(profile),
            "connections" to (profile.opt("numConnectionsV2") as? Number),
            "connectionsOverflown" to LinkedInJs.truthy(profile.opt("connectionCountOverflown")),
            "image_url" to LinkedInProfileParse.picture(profile),
            "experience" to JSONArray(experience),
            "profileUrn" to entityUrn,
        )
    }

    /**
     * Object values come in key iteration order and array elements in index order; any other value
     * has no children.
     */
    private fun children(o: Any?): List<Any?> = when (o) {
        is JSONObject -> o.keys().asSequence().map { o.opt(it) }.toList()
        is JSONArray -> (0 until o.length()).map { o.opt(it) }
        else -> emptyList()
    }

    /** A string, a {text:...} object, or {text:{text:...}}. */
    fun voyagerText(node: Any?): String? {
        if (node is String) return node
        val obj = node as? JSONObject ?: return null
        (obj.opt("text") as? String)?.let { return it }
        // A nested text object whose own text is not a string gives null.
        val textObj = obj.optJSONObject("text")
        return textObj?.opt("text") as? String
    }

    /**
     * The entityComponent objects from a Voyager response, in document order: the `entityComponent`
     * field nodes collected from a depth-first walk.
     */
    fun entityComponents(json: Any?): List<JSONObject> {
        val out = ArrayList<JSONObject>()
        fun walk(o: Any?, depth: Int) {
            // The depth cap stops recursion, so components nested deeper than 12 levels are never
            // collected.
            if (depth > 12) return
            when (o) {
                is JSONArray -> children(o).forEach { walk(it, depth + 1) }
                is JSONObject -> {
                    (o.opt("entityComponent") as? JSONObject)?.let { out.add(it) }
                    // The walk also descends into a component's own children, so a nested
                    // component is collected after its parent.
                    children(o).forEach { walk(it, depth + 1) }
                }
                else -> Unit
            }
        }
        walk(json, 0)
        return out
    }

    /**
     * companyId and groupCompany are mutable because the group pass fills them in after parsing.
     */
    private class Ent(
        val title: String,
        val subtitle: String?,
        val caption: String?,
        var companyId: String?,
        val isDated: Boolean,
        val isGroupHeader: Boolean,
        var groupCompany: String? = null,
    )

    /**
     * Pulls the role components out of the raw Voyager entityComponent nodes, keeping titleV2 / subtitle /
     * caption and the company id. Returns at most five dated roles, deduplicated by title and dates.
     */
    fun experienceForDisplay(json: Any?): List<JSONObject> {
        val parsed = ArrayList<Ent>()
        for (obj in entityComponents(json)) {
            // titleV2 is preferred over title; a component with neither is skipped.
            val title = voyagerText(obj.opt("titleV2")).takeIf { !it.isNullOrEmpty() }
                ?: voyagerText(obj.opt("title")).takeIf { !it.isNullOrEmpty() }
            if (title.isNullOrEmpty()) continue
            val subtitle = voyagerText(obj.opt("subtitle"))
            val caption = voyagerText(obj.opt("caption"))
            val objStr = obj.toString()
            // The company id is the first fsd_company URN found anywhere in the serialized
            // component.
            val companyId = LinkedInVoyager.firstMatch(objStr, "urn:li:fsd_company:(\\d+)")
            // A role counts as dated when its caption holds a standalone year from 1900 to 2099,
            // as in "Jan 2020 - Present".
            val isDated = !caption.isNullOrEmpty() && Regex("\\b(19|20)\\d{2}\\b").containsMatchIn(caption)
            // A group header is undated, has a company id and shows a duration in its subtitle,
            // such as "3 yrs 2 mos".
            val isGroupHeader = !isDated && companyId != null &&
                Regex("\\b\\d+\\s*(yr|yrs|mo|mos|year|month)", RegexOption.IGNORE_CASE).containsMatchIn(subtitle ?: "")
            parsed.add(Ent(title, subtitle, caption, companyId, isDated, isGroupHeader))
        }

        // A group header lends its title and company id to the pending dated roles that lack a company.
        var pending = mutableListOf<Int>()
        /**
         * Pending roles are those before a header: for roles R1, R2 without subtitle or company
         * followed by header H, both get H's title and company id.
         */
        for (i in parsed.indices) {
            val e = parsed[i]
            when {
                e.isGroupHeader -> { for (j in pending) { parsed[j].groupCompany = e.title; parsed[j].companyId = e.companyId }; pending = mutableListOf() }
                e.isDated && (e.subtitle.isNullOrEmpty() && e.companyId == null) -> pending.add(i)
                // A dated role with its own subtitle or company ends the run, so earlier pending
                // roles never join a later header.
                e.isDated -> pending = mutableListOf()
            }
        }

        val roles = ArrayList<JSONObject>()
        val seen = LinkedHashSet<String>()
        for (e in parsed) {
            if (!e.isDated) continue
            // Two components with title "Engineer" and caption "2019 - 2021" share a key, and only
            // the first is kept.
            val key = "${e.title}|${e.caption ?: "null"}"
            if (!seen.add(key)) continue
            // The role's own subtitle wins; the borrowed group title is used only when the
            // subtitle is missing or empty.
            val company = e.subtitle?.takeIf { it.isNotEmpty() } ?: e.groupCompany
            roles.add(
                LinkedInJs.obj(
                    "title" to e.title,
                    "company" to company,
                    "dates" to e.caption,
                    "description" to null,
                    "companyId" to e.companyId,
                ),
            )
        }
        /**
         * The limit applies after dedup, keeping the first five in document order.
         */
        return roles.take(5)
    }

    /** The organization request used to look up a company's logo. */
    fun companyForLogo(id: String): LinkedInVoyager.Request = LinkedInVoyager.Request(
        url = "https://www.linkedin.com/voyager/api/organization/companies/$id",
        headers = mapOf("Referer" to "https://www.linkedin.com/feed/"),
    )

    /** rootUrl + the widest artifact's fileIdentifyingUrlPathSegment. */
    fun vectorImageUrl(vi: JSONObject?): String? {
        if (vi == null) return null
        val rootUrl = LinkedInJs.nonEmptyString(vi.opt("rootUrl")) ?: return null
        val artifacts = LinkedInJs.list(vi.opt("artifacts"))
        if (artifacts.isEmpty()) return null
        val widest = LinkedInJs.widest(artifacts) ?: return null
        val segment = LinkedInJs.nonEmptyString(widest.opt("fileIdentifyingUrlPathSegment"))
        // The segment is appended to rootUrl with no separator added.
        return segment?.let { rootUrl + it }
    }

    /**
     * Recurses to the node carrying the company-logo rootUrl (+artifacts) and builds the image URL from it.
     */
    fun companyLogo(json: Any?): String? {
        fun find(o: Any?, depth: Int): String? {
            // Nodes deeper than 9 levels are not searched.
            if (depth > 9) return null
            when (o) {
                is JSONObject -> {
                    val rootUrl = o.opt("rootUrl") as? String
                    // A matching node ends the search of its own subtree; if vectorImageUrl gives
                    // null there, the caller goes on to that node's siblings.
                    if (rootUrl != null && rootUrl.contains("company-logo") && o.opt("artifacts") is JSONArray) {
                        return vectorImageUrl(o)
                    }
                }
                is JSONArray -> Unit
                else -> return null
            }
            // The first non-null result in child order wins.
            for (c in children(o)) find(c, depth + 1)?.let { return it }
            return null
        }
        return find(json, 0)
    }

    fun host(u: String?): String? {
        if (u.isNullOrEmpty()) return null
        // Unparseable input gives null, and so does a URI with no scheme or host, such as
        // "example.com/x".
        val uri = try { URI(u) } catch (e: Throwable) { return null }
        if (uri.scheme == null) return null
        val h = uri.host?.lowercase() ?: return null
        if (h.isEmpty()) return null
        return if (h.startsWith("www.")) h.drop(4) else h
    }

    fun normCompanyName(s: String?): String {
        // Only the text before the first "·" counts, so "Acme, Inc. · Full-time" becomes "acme,
        // inc. " before cleaning.
        val base = (s ?: "").split("·")[0].lowercase()
        // Continuing the example, "inc." is removed, each run of other characters becomes one
        // space, and trimming gives "acme"; null input gives "".
        return base.replace(Regex("\\b(inc|llc|ltd|corp|corporation|co|company|gmbh|sa|ag|plc|group|holdings)\\b\\.?"), " ")
            .replace(Regex("[^a-z0-9]+"), " ").trim()
    }

    internal class Info(val logoUrl: String?, val domain: String?)

    /**
     * Enriches experience entries with a company logo/domain, fetched for up to 12 company ids (taken from
     * the entries, else scraped from the raw experience data) and matched by id or normalised company name.
     */
    suspend fun attachCompanyLogos(experience: List<JSONObject>, expData: Any?, io: LinkedInIO): List<JSONObject> {
        /**
         * An empty list also returns here, since all is true when there are no entries, so no
         * requests are made.
         */
        if (experience.all { LinkedInJs.nonEmptyString(it.opt("logoUrl")) != null }) return experience
        val ids = ArrayList<String>()
        /**
         * Ids keep first-seen order with duplicates dropped, so the cap of 12 keeps the earliest
         * companies.
         */
        for (e in experience) {
            LinkedInJs.nonEmptyString(e.opt("companyId"))?.let { if (ids.contains(it).not()) ids.add(it) }
        }
        /**
         * The raw experience data is scanned only when no entry has a companyId.
         */
        if (ids.isEmpty()) {
            val re = Regex("urn:li:fsd_company:(\\d+)")
            val hay = expData?.toString() ?: ""
            for (m in re.findAll(hay)) {
                val id = m.groupValues[1]
                if (ids.contains(id).not()) ids.add(id)
            }
        }
        val want = ids.take(12)
        if (want.isEmpty()) return experience

        /**
         * The lookups run concurrently; a failed lookup leaves its company out.
         */
        val results: List<Triple<String, Info, String?>> = companyLogoFetch(want, io)
        val byId = LinkedHashMap<String, Info>()
        val byName = LinkedHashMap<String, Info>()
        /**
         * Two companies whose names normalize alike share one byName slot, and the later result
         * overwrites the earlier.
         */
        for ((id, info, name) in results) {
            byId[id] = info
            if (name != null) byName[normCompanyName(name)] = info
        }

        /**
         * Matching tries the entry's companyId first, then its normalized company name.
         */
        return experience.map { entry ->
            val info = LinkedInJs.nonEmptyString(entry.opt("companyId"))?.let { byId[it] }
                ?: byName[normCompanyName(entry.opt("company") as? String)]
            if (info != null) {
                // Values already on the entry are kept, and put changes the entry objects
                // themselves, so the list returned holds the same objects that came in.
                if (info.logoUrl != null && LinkedInJs.nonEmptyString(entry.opt("logoUrl")) == null) entry.put("logoUrl", info.logoUrl)
                if (info.domain != null && LinkedInJs.nonEmptyString(entry.opt("companyDomain")) == null) entry.put("companyDomain", info.domain)
            }
            entry
        }
    }
}
