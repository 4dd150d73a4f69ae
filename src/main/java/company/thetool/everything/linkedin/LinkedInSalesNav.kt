/*
 * Builds and runs Sales Navigator lead and account searches and normalizes their results. Caller
 * filters arrive as key/value pairs; pickSupported matches each key against a facet catalog,
 * encodeFacet turns each value into a parenthesized `filters` clause, and query joins those
 * clauses with the keywords into the `query` URL parameter. search chooses the path, decoration,
 * page instance and catalog, then run handles the pooled check, encoding, the request through
 * LinkedInIO and HTTP error mapping. The raw elements are then mapped to rows by prospect or
 * company, which use picture and stripHonorifics. probeSeat and typeahead are separate single
 * requests that share headers(); the only shared state is the immutable catalogs.
 */
package company.thetool.everything.linkedin

import kotlin.math.abs
import java.lang.Math.rint
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sales Navigator people (`sales-api/salesApiLeadSearch`) and company (`salesApiAccountSearch`)
 * search, plus a seat probe and facet-value typeahead.
 */
object LinkedInSalesNav {
    /**
     * Default `count` that search uses when the message has no finite count.
     */
    const val PAGE_SIZE = 25
    /**
     * Sent on lead searches and on the seat probe; account searches send no decorationId at all.
     */
    const val LEAD_DECORATION = "com.linkedin.sales.deco.desktop.searchv2.LeadSearchResult-14"

    /** How a facet's value is encoded in the `filters` clause. */
    enum class Shape(val raw: String) { Enumerated("enum"), Entity("entity"), Urn("urn"), Flag("flag"), Range("range") }

    /**
     * key is the caller-facing name and type the wire name. options maps caller codes to wire ids
     * for Enumerated facets. identityScoped facets are rejected in pooled searches, requiresLabel
     * needs a label on every value, numericOnly accepts digit strings only, sentinel is the fixed
     * id of a Flag, and units/defaultUnit apply to Range.
     */
    data class Facet(
        val key: String,
        val type: String,
        val shape: Shape,
        val options: List<Pair<String, String>> = emptyList(),
        val identityScoped: Boolean = false,
        val requiresLabel: Boolean = false,
        val numericOnly: Boolean = false,
        val sentinel: String? = null,
        val units: List<String>? = null,
        val defaultUnit: String? = null,
    ) {
        /**
         * Linear scan where the first matching code wins; an unknown code yields null, and
         * encodeFacet then drops that value.
         */
        fun option(code: String): String? = options.firstOrNull { it.first == code }?.second
    }

    /**
     * headcount is shared by both catalogs, and years by three lead facets.
     */
    private val headcount = listOf("self-employed" to "A", "1-10" to "B", "11-50" to "C", "51-200" to "D", "201-500" to "E", "501-1000" to "F", "1001-5000" to "G", "5001-10000" to "H", "10001+" to "I")
    private val years = listOf("0-1" to "1", "1-2" to "2", "3-5" to "3", "6-10" to "4", "10+" to "5")

    /**
     * Lookups go by key with firstOrNull. followsYourCompany and followsCompany share the wire
     * type but differ: one is a Flag, the other a digits-only Entity. connectionDegree accepts
     * both the ordinal labels and the wire letters, so "1st" and "F" both encode to F.
     */
    val leadFacets = listOf(
        Facet("companyHeadcount", "COMPANY_HEADCOUNT", Shape.Enumerated, headcount),
        Facet("seniority", "SENIORITY_LEVEL", Shape.Enumerated, listOf("owner" to "320", "cxo" to "310", "vp" to "300", "director" to "220", "experienced-manager" to "210", "entry-manager" to "200", "strategic" to "130", "senior" to "120", "entry" to "110", "training" to "100")),
        Facet("function", "FUNCTION", Shape.Enumerated, listOf("accounting" to "1", "administrative" to "2", "arts-design" to "3", "business-development" to "4", "community-social" to "5", "consulting" to "6", "education" to "7", "engineering" to "8", "entrepreneurship" to "9", "finance" to "10", "healthcare" to "11", "hr" to "12", "it" to "13", "legal" to "14", "marketing" to "15", "media" to "16", "military" to "17", "operations" to "18", "product" to "19", "program" to "20", "purchasing" to "21", "qa" to "22", "real-estate" to "23", "research" to "24", "sales" to "25", "support" to "26")),
        Facet("yearsAtCompany", "YEARS_AT_CURRENT_COMPANY", Shape.Enumerated, years),
        Facet("yearsInRole", "YEARS_IN_CURRENT_POSITION", Shape.Enumerated, years),
        Facet("companyType", "COMPANY_TYPE", Shape.Enumerated, listOf("public" to "C", "private" to "P", "nonprofit" to "N", "educational" to "D", "partnership" to "S", "self-employed" to "E", "self-owned" to "O", "government" to "G")),
        Facet("yearsOfExperience", "YEARS_OF_EXPERIENCE", Shape.Enumerated, years),
        Facet("connectionDegree", "RELATIONSHIP", Shape.Enumerated, listOf("1st" to "F", "2nd" to "S", "3rd" to "O", "F" to "F", "S" to "S", "O" to "O"), identityScoped = true),
        Facet("geo", "REGION", Shape.Entity),
        Facet("companyHq", "COMPANY_HEADQUARTERS", Shape.Entity),
        Facet("industry", "INDUSTRY", Shape.Entity),
        Facet("title", "CURRENT_TITLE", Shape.Entity),
        Facet("pastTitle", "PAST_TITLE", Shape.Entity),
        Facet("school", "SCHOOL", Shape.Entity),
        Facet("profileLanguage", "PROFILE_LANGUAGE", Shape.Entity),
        Facet("categoryInterest", "PRODUCT_CATEGORY_INTEREST", Shape.Entity, requiresLabel = true),
        Facet("currentCompany", "CURRENT_COMPANY", Shape.Urn),
        Facet("pastCompany", "PAST_COMPANY", Shape.Urn),
        Facet("changedJobs", "RECENTLY_CHANGED_JOBS", Shape.Flag, sentinel = "RPC"),
        Facet("postedOnLinkedIn", "POSTED_ON_LINKEDIN", Shape.Flag, sentinel = "RPOL"),
        Facet("connectionsOf", "CONNECTION_OF", Shape.Entity, identityScoped = true),
        Facet("pastColleague", "PAST_COLLEAGUE", Shape.Flag, identityScoped = true, sentinel = "PCOLL"),
        Facet("sharedExperiences", "WITH_SHARED_EXPERIENCES", Shape.Flag, identityScoped = true, sentinel = "COMM"),
        Facet("followsYourCompany", "FOLLOWS_YOUR_COMPANY", Shape.Flag, identityScoped = true, sentinel = "CF"),
        Facet("followsCompany", "FOLLOWS_YOUR_COMPANY", Shape.Entity, numericOnly = true),
        Facet("viewedYourProfile", "VIEWED_YOUR_PROFILE", Shape.Flag, identityScoped = true, sentinel = "VYP"),
        Facet("viewedYourCompanyPage", "VIEWED_YOUR_COMPANY_PAGE", Shape.Flag, identityScoped = true, sentinel = "VCPR"),
        Facet("buyerIntent", "BUYER_INTENT_RELATION", Shape.Flag, identityScoped = true, sentinel = "BIR"),
        Facet("savedLeads", "SAVED_LEADS", Shape.Entity, identityScoped = true),
        Facet("leadList", "LEAD_LIST", Shape.Entity, identityScoped = true),
        Facet("accountList", "ACCOUNT_LIST", Shape.Entity, identityScoped = true),
    )

    /**
     * No facet here is identity-scoped, so the pooled rejection in run never triggers for account
     * searches. Range facets expect an object {min, max, unit}.
     */
    val accountFacets = listOf(
        Facet("companyHeadcount", "COMPANY_HEADCOUNT", Shape.Enumerated, headcount),
        Facet("followers", "NUM_OF_FOLLOWERS", Shape.Enumerated, listOf("1-50" to "NFR1", "51-100" to "NFR2", "101-1000" to "NFR3", "1001-5000" to "NFR4", "5001+" to "NFR5")),
        Facet("jobOpportunities", "JOB_OPPORTUNITIES", Shape.Enumerated, listOf("hiring" to "JO1")),
        Facet("accountActivities", "ACCOUNT_ACTIVITIES", Shape.Enumerated, listOf("leadership-change" to "SLC", "funding" to "RFE")),
        Facet("geo", "REGION", Shape.Entity),
        Facet("industry", "INDUSTRY", Shape.Entity),
        Facet("headcountGrowth", "COMPANY_HEADCOUNT_GROWTH", Shape.Range),
        Facet("revenue", "ANNUAL_REVENUE", Shape.Range, units = listOf("USD", "AED", "AUD", "BRL", "CAD", "CNY", "DKK", "EUR", "GBP", "HKD", "IDR", "ILS", "INR", "JPY", "NOK", "NZD", "RUB", "SEK", "SGD", "THB", "TRY", "TWD"), defaultUnit = "USD"),
    )

    /** The catalogs as metadata (key, shape, options, identity-scoped). */
    fun filterCatalog(): JSONObject {
        // Only caller codes are exposed, never wire ids. options is null for a non-enumerated
        // facet without options, and an Enumerated facet always gets a list.
        fun expose(f: Facet): JSONObject = LinkedInJs.obj(
            "key" to f.key,
            "shape" to f.shape.raw,
            "options" to if (f.options.isEmpty() && f.shape != Shape.Enumerated) null else f.options.map { it.first },
            "identityScoped" to f.identityScoped,
        )
        return LinkedInJs.obj(
            "people" to leadFacets.map { expose(it) },
            "companies" to accountFacets.map { expose(it) },
        )
    }

    /**
     * Escapes the space, the characters that delimit the query syntax (comma, colon and
     * parentheses) and those that break a URL query (ampersand, hash, plus and percent).
     * Everything else passes through. Example: "New York, NY" becomes
     * "New%20York%2C%20NY".
     */
    fun encodeValue(v: String): String = buildString {
        // Works one character at a time, so an input '%' becomes "%25" and is never encoded twice;
        // non-ASCII and all other characters are appended unchanged.
        for (c in v) when (c) { ' ' -> append("%20"); ',' -> append("%2C"); ':' -> append("%3A"); '(' -> append("%28"); ')' -> append("%29"); '&' -> append("%26"); '#' -> append("%23"); '+' -> append("%2B"); '%' -> append("%25"); else -> append(c) }
    }

    /** Encode one facet into a `filters` clause, or null when nothing usable remains. */
    fun encodeFacet(facet: Facet, value: Any?): String? {
        // A Range value that is not a JSONObject leaves both bounds absent, so the facet returns
        // null.
        if (facet.shape == Shape.Range) {
            val range = value as? JSONObject
            // The has() flag separates a missing bound (null, omitted) from an explicit null,
            // which jsNumber counts as 0. Example: {"min":5} gives
            // "(type:COMPANY_HEADCOUNT_GROWTH,rangeValue:(min:5))".
            val min = jsNumber(range?.opt("min"), range?.has("min") == true)
            val max = jsNumber(range?.opt("max"), range?.has("max") == true)
            // A bound that fails to parse also becomes null; with neither bound usable the facet
            // is dropped.
            if (min == null && max == null) return null
            val parts = listOfNotNull(min?.let { "min:${numberString(it)}" }, max?.let { "max:${numberString(it)}" })
            var s = "(type:${facet.type},rangeValue:(${parts.joinToString(",")})"
            if (facet.units != null) {
                // A truthy unit wins, otherwise defaultUnit, otherwise the empty string. A unit
                // outside the list nulls the whole facet, which pickSupported then reports as
                // unsupported.
                val unit = if (LinkedInJs.truthy(range?.opt("unit"))) LinkedInJs.jsString(range!!.opt("unit")) else facet.defaultUnit ?: ""
                if (!facet.units.contains(unit)) return null
                s += ",selectedSubFilter:$unit"
            }
            // This closes the outer clause; the rangeValue parenthesis was already closed above.
            return "$s)"
        }
        // Any truthy value turns the flag on and its content is ignored; the clause always carries
        // the sentinel as its single id.
        if (facet.shape == Shape.Flag) {
            if (!LinkedInJs.truthy(value)) return null
            return "(type:${facet.type},values:List((id:${facet.sentinel ?: ""},selectionType:INCLUDED)))"
        }
        // A non-array value is wrapped as a one-item list, so a plain "1-10" and ["1-10"] encode
        // alike.
        val array = value as? JSONArray
        val requested: List<Any?> = if (array != null) (0 until array.length()).map { array.opt(it) } else listOf(value)
        val values = requested.mapNotNull { v0 ->
            var v: Any? = v0
            val isObj = v is JSONObject
            val obj = v as? JSONObject
            // The object form is {value, exclude, label}. An object with no "value" key stays the
            // value itself and is stringified by jsString.
            if (isObj && obj!!.has("value")) v = obj.opt("value")
            val exclude = LinkedInJs.truthy(obj?.opt("exclude"))
            // Null and empty-string items are skipped silently; the facet only fails when every
            // item is skipped.
            if (v == null || v == JSONObject.NULL) return@mapNotNull null
            if (v is String && v.isEmpty()) return@mapNotNull null
            val vs = LinkedInJs.jsString(v)
            val id = when (facet.shape) {
                // An unknown or empty option code drops just this item.
                Shape.Enumerated -> facet.option(vs).takeIf { !it.isNullOrEmpty() } ?: return@mapNotNull null
                // The digits that firstMatch pulls from the value are wrapped in an organization
                // URN and then encoded, so the colons become %3A.
                Shape.Urn -> LinkedInVoyager.firstMatch(vs, "(\\d+)")?.let { encodeValue("urn:li:organization:$it") } ?: return@mapNotNull null
                else -> {
                    // Digits-only values are trimmed and sent unencoded; any non-digit value is
                    // dropped. Other entity values go through encodeValue.
                    if (facet.numericOnly) {
                        val t = vs.trim()
                        if (!Regex("^\\d+$").matches(t)) return@mapNotNull null
                        t
                    } else encodeValue(vs)
                }
            }
            var extra = ""
            // Plain string items have no object, so they are always dropped for these facets. Only
            // an object with a truthy label survives, and the label is sent as text.
            if (facet.requiresLabel) {
                val label = obj?.opt("label")
                if (!LinkedInJs.truthy(label)) return@mapNotNull null
                extra = ",text:${encodeValue(LinkedInJs.jsString(label))}"
            }
            "(id:$id$extra,selectionType:${if (exclude) "EXCLUDED" else "INCLUDED"})"
        }
        // Null when every item was dropped, which makes pickSupported list the key as unsupported.
        if (values.isEmpty()) return null
        // Example: companyHeadcount ["1-10"] gives
        // "(type:COMPANY_HEADCOUNT,values:List((id:B,selectionType:INCLUDED)))".
        return "(type:${facet.type},values:List(${values.joinToString(",")}))"
    }

    /**
     * Only Boolean false matches; 0 and "" are not treated as false here.
     */
    private fun isBoolFalse(v: Any?): Boolean = v == false

    /** Split incoming filters into a compilable clause set and the keys that could not be
     *  honored. Skips null/empty/false values. */
    fun pickSupported(filters: List<Pair<String, Any?>>, catalog: List<Facet>): Pair<List<String>, List<String>> {
        val clauses = mutableListOf<String>()
        val unsupported = mutableListOf<String>()
        for ((key, value) in filters) {
            // Null, empty arrays and false are skipped without a report. An empty string is not
            // skipped: encodeFacet returns null for it, so it is reported as unsupported.
            if (value == null || value == JSONObject.NULL) continue
            if (value is JSONArray && value.length() == 0) continue
            if (isBoolFalse(value)) continue
            // An unknown key is reported as unsupported. Duplicate keys each produce their own
            // clause, in input order.
            val facet = catalog.firstOrNull { it.key == key }
            if (facet == null) { unsupported += key; continue }
            val clause = encodeFacet(facet, value)
            if (clause != null) clauses += clause else unsupported += key
        }
        return clauses to unsupported
    }

    /**
     * With keywords "cto" and one clause this gives "(keywords:cto,filters:List(...))". With both
     * empty it gives "()", which run never sends because it returns early.
     */
    fun query(keywords: String, clauses: List<String>): String {
        val parts = mutableListOf<String>()
        if (keywords.isNotEmpty()) parts += "keywords:${encodeValue(keywords)}"
        if (clauses.isNotEmpty()) parts += "filters:List(${clauses.joinToString(",")})"
        return "(${parts.joinToString(",")})"
    }

    /**
     * The default page instance is the people search; account searches pass their own.
     */
    fun headers(pageInstance: String = "urn:li:page:d_sales2_search_people"): Map<String, String> = mapOf(
        "Accept" to "*/*",
        "X-Li-Page-Instance" to pageInstance,
        "X-Li-Track" to "",
    )

    /** Cheap seat probe — one 1-result lead search; classifies entitlement. */
    suspend fun probeSeat(io: LinkedInIO): JSONObject {
        // A fixed keyword with count=1 keeps the probe to a single result.
        val url = "https://www.linkedin.com/sales-api/salesApiLeadSearch?q=searchQuery&query=" +
            "(keywords:a)&start=0&count=1&decorationId=$LEAD_DECORATION"
        val res = io.send(LinkedInVoyager.Request(url = url, headers = headers()))
        val o = res.json as? JSONObject
        // A seat counts as available only on an ok response whose JSON object has an elements
        // array or a paging object; any other successful body is reported as
        // unrecognized-response.
        if (res.ok && o != null) {
            return if (o.opt("elements") is JSONArray || o.opt("paging") is JSONObject)
                LinkedInJs.obj("available" to true, "reason" to null, "status" to res.status)
            else LinkedInJs.obj("available" to false, "reason" to "unrecognized-response", "status" to res.status)
        }
        // 401 and 403 both mean no seat, status 0 is read as not logged in, and anything else
        // becomes "http-" plus the status, e.g. "http-500".
        val reason = when {
            res.status == 401 || res.status == 403 -> "no-seat"
            res.status == 0 -> "not-logged-in"
            else -> "http-${res.status}"
        }
        return LinkedInJs.obj("available" to false, "reason" to reason, "status" to res.status)
    }

    /**
     * Mirrors loose numeric coercion: absent gives null; null gives 0; booleans give 1 or 0; a
     * blank string gives 0; a non-numeric or infinite string gives null; other types give null.
     * Number inputs pass through unchecked.
     */
    fun jsNumber(v: Any?, present: Boolean): Double? {
        if (!present) return null
        if (v == null || v == JSONObject.NULL) return 0.0
        return when (v) {
            is Boolean -> if (v) 1.0 else 0.0
            is Number -> v.toDouble()
            is String -> { val s = v.trim(); if (s.isEmpty()) 0.0 else s.toDoubleOrNull()?.takeIf { it.isFinite() } }
            else -> null
        }
    }

    /**
     * Integral values below 1e21 print without a fraction, so 5.0 gives "5" and 2.5 stays "2.5".
     * Larger values keep Double's own form, e.g. "1.0E21".
     */
    fun numberString(n: Double): String = if (n == rint(n) && abs(n) < 1e21) n.toLong().toString() else n.toString()

    /**
     * Pairs each key with its raw opt value; a null object gives an empty list.
     */
    fun pairs(o: JSONObject?): List<Pair<String, Any?>> =
        o?.keys()?.asSequence()?.map { it to o.opt(it) }?.toList() ?: emptyList()

    /**
     * Carries one outcome: unsupported keys, an error message, or elements with a total.
     */
    private class Run(val unsupported: List<String> = emptyList(), val elements: List<Any?>? = null, val total: Any? = null, val error: String? = null)

    /**
     * Checks run in a fixed order: pooled identity rejection, then encoding, then the empty-query
     * shortcut, and only then the request. Any early return means no request is sent.
     */
    private suspend fun run(pathSuffix: String, decorationId: String?, pageInstance: String, keywords: String, filters: List<Pair<String, Any?>>, catalog: List<Facet>, start: Int, count: Int, pooled: Boolean, io: LinkedInIO): Run {
        // Pooled searches reject identity-scoped filters.
        if (pooled) {
            // Only the value's presence is checked here: an empty array on an identity-scoped key
            // still counts, though pickSupported would skip it.
            val identityScoped = filters.filter { (key, v) ->
                val f = catalog.firstOrNull { it.key == key }
                f?.identityScoped == true && v != null && v != JSONObject.NULL && !isBoolFalse(v)
            }
            // Returns before any encoding, so only the identity-scoped keys are reported, even if
            // others would also fail.
            if (identityScoped.isNotEmpty()) return Run(unsupported = identityScoped.map { it.first })
        }
        val (aggregations, unsupported) = pickSupported(filters, catalog)
        // A single unsupported key aborts the whole search rather than running with fewer filters.
        if (unsupported.isNotEmpty()) return Run(unsupported = unsupported)
        // With no keywords and no clauses there is nothing to search, so an empty page with total
        // 0 comes back without a request.
        if (keywords.isEmpty() && aggregations.isEmpty()) return Run(elements = emptyList(), total = 0)
        val queryParam = query(keywords, aggregations)
        val decoration = if (decorationId == null) "" else "&decorationId=$decorationId"
        // Values were encoded individually, so the structural parentheses, colons and commas of
        // the query stay raw in the URL.
        val url = "https://www.linkedin.com/sales-api/$pathSuffix?q=searchQuery&query=$queryParam&start=$start&count=$count$decoration"
        val res = io.send(LinkedInVoyager.Request(url = url, headers = headers(pageInstance)))
        if (!res.ok) {
            if (res.status == 401 || res.status == 403) return Run(error = "no-seat")
            return Run(error = "Sales Navigator search failed (HTTP ${res.status}).")
        }
        val o = res.json as? JSONObject
        // An ok response without an elements array is an error, not an empty result.
        val elements = (o?.opt("elements") as? JSONArray) ?: return Run(error = "Sales Navigator returned no result envelope.")
        val paging = o.opt("paging") as? JSONObject
        // total is null when paging is absent; search then falls back to the row count.
        return Run(elements = LinkedInJs.list(elements), total = LinkedInJs.number(paging?.opt("total"))?.toLong())
    }

    /** Search → normalized rows. message: {keywords?, start?, count?, pooled?}. Returns
     *  {results, total, source, consumed?, unsupportedFilters?, error?}. */
    suspend fun search(people: Boolean, message: JSONObject, filters: List<Pair<String, Any?>>, io: LinkedInIO): JSONObject {
        val pathSuffix = if (people) "salesApiLeadSearch" else "salesApiAccountSearch"
        val decorationId = if (people) LEAD_DECORATION else null
        val pageInstance = if (people) "urn:li:page:d_sales2_search_people" else "urn:li:page:d_sales2_search_company"
        // A non-string keywords value is ignored as if empty.
        val keywords = (message.opt("keywords") as? String ?: "").trim()
        val cat = if (people) leadFacets else accountFacets
        val start = LinkedInSearch.finiteInt(message.opt("start")) ?: 0
        val count = LinkedInSearch.finiteInt(message.opt("count")) ?: PAGE_SIZE
        // Only a Boolean true enables pooled; "true" or 1 do not.
        val pooled = message.opt("pooled") == true
        val r = run(pathSuffix, decorationId, pageInstance, keywords, filters, cat, start, count, pooled, io)
        // Unsupported filters take precedence over errors, and both report source "none" with a
        // null total.
        if (r.unsupported.isNotEmpty()) return LinkedInJs.obj("results" to JSONArray(), "total" to null, "source" to "none", "unsupportedFilters" to r.unsupported)
        r.error?.let { return LinkedInJs.obj("results" to JSONArray(), "total" to null, "source" to "none", "error" to it) }
        val elements = r.elements ?: emptyList()
        // Non-object elements and those that fail normalization are dropped. consumed counts the
        // raw elements, so it can exceed the length of results.
        val rows = elements.mapNotNull { (it as? JSONObject)?.let { e -> if (people) prospect(e) else company(e) } }
        return LinkedInJs.obj("results" to JSONArray(rows), "total" to (r.total ?: rows.size), "source" to "salesnav", "consumed" to elements.size)
    }

    /** Facet-value typeahead → {suggestions: {id, label}[]}. */
    suspend fun typeahead(type: String, query: String, count: Int = 10, io: LinkedInIO): JSONObject {
        // Both type and query are URL-component encoded; start is fixed at 0.
        val url = "https://www.linkedin.com/sales-api/salesApiFacetTypeahead?q=query&start=0&count=$count&type=${LinkedInVoyager.encodeURIComponent(type)}&query=${LinkedInVoyager.encodeURIComponent(query)}"
        val res = io.send(LinkedInVoyager.Request(url = url, headers = headers()))
        val elements = (res.json as? JSONObject)?.opt("elements") as? JSONArray
        // A failed request and an ok body without elements produce the same error shape.
        if (!res.ok || elements == null) return LinkedInJs.obj("suggestions" to JSONArray(), "error" to "typeahead failed (HTTP ${res.status})")
        val suggestions = LinkedInJs.objects(elements).mapNotNull { item ->
            val id = item.opt("id")?.takeIf { it != JSONObject.NULL }?.let { LinkedInJs.jsString(it) }?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            // The label is the first truthy value of displayValue, then headline; an item with
            // neither is skipped.
            val label = LinkedInSearch.firstTruthyValue(listOf(item.opt("displayValue"), item.opt("headline"))) ?: return@mapNotNull null
            LinkedInJs.obj("id" to id, "label" to label)
        }
        return LinkedInJs.obj("suggestions" to suggestions)
    }

    // ---- row normalization ----

    private val honorifics = setOf("dr", "prof", "professor", "mr", "mrs", "ms", "miss", "mx", "sir", "dame", "rev", "fr", "rabbi", "capt", "col", "lt", "sgt", "maj", "gen", "adv", "eng", "ing", "hon")

    /** Strip a leading honorific run ("Dr", "Prof." …) so the real given name tokenizes. */
    fun stripHonorifics(name: String): String {
        // Leading ( " ' @ and trailing . , ; : ) " ' are stripped before the lookup, so "(Dr.)"
        // matches "dr".
        fun bare(s: String): String {
            val a = s.replace(Regex("^[(\"'@]+"), "")
            return a.replace(Regex("[.,;:)\"']+$"), "")
        }
        val tokens = name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        var i = 0
        // Counts the leading honorific tokens. "Dr. Prof. Jane Smith" gives i=2 and "Jane Smith".
        // A name made only of honorifics, or one with none, is returned unchanged, whitespace
        // included.
        while (i < tokens.size && honorifics.contains(bare(tokens[i]).lowercase())) i++
        return if (i == 0 || i >= tokens.size) name else tokens.drop(i).joinToString(" ")
    }

    /** rootUrl + fileIdentifyingUrlPathSegment of the 400px artifact, else the 200px one, else the widest. */
    fun picture(image: Any?): String? {
        // Null unless there are a rootUrl, at least one artifact and a path segment on the chosen
        // one.
        val img = image as? JSONObject ?: return null
        val root = LinkedInJs.nonEmptyString(img.opt("rootUrl")) ?: return null
        val artifacts = LinkedInJs.list(img.opt("artifacts"))
        if (artifacts.isEmpty()) return null
        fun width(a: Any?): Double? = LinkedInJs.number((a as? JSONObject)?.opt("width"))
        // Exact widths are tried in order (400, then 200) before falling back to widest.
        val chosen = (artifacts.firstOrNull { width(it) == 400.0 }
            ?: artifacts.firstOrNull { width(it) == 200.0 }
            ?: LinkedInJs.widest(artifacts)) as? JSONObject
        val seg = LinkedInJs.nonEmptyString(chosen?.opt("fileIdentifyingUrlPathSegment")) ?: return null
        // The root and segment are joined directly with no separator added.
        return root + seg
    }

    /** A sales-api lead-search element → a normalized prospect, or null without a name or a lead key. */
    fun prospect(el: JSONObject): JSONObject? {
        // Removes a trailing comma and whitespace, e.g. "Smith," becomes "Smith".
        fun clean(s: String): String = s.replace(Regex(",\\s*$"), "").trim()
        // The lead key comes from entityUrn and is required; it is only checked at leadKeyObj,
        // after the name.
        val leadKey = LinkedInVoyager.firstMatch(el.opt("entityUrn") as? String ?: "", "(ACw[A-Za-z0-9_-]+)")
        val member = LinkedInVoyager.firstMatch(el.opt("objectUrn") as? String ?: "", "urn:li:member:(\\d+)")
        val first = (el.opt("firstName") as? String)?.let { stripHonorifics(clean(it)) }?.takeIf { it.isNotEmpty() }
        val last = (el.opt("lastName") as? String)?.let { clean(it) }?.takeIf { it.isNotEmpty() }
        val full = (el.opt("fullName") as? String ?: "").trim()
        // A non-empty fullName is used as is, with no honorific stripping. Otherwise the cleaned
        // first and last names are joined; with neither the element is dropped.
        val name: String = full.ifEmpty { listOfNotNull(first, last).joinToString(" ").takeIf { it.isNotEmpty() } } ?: return null
        // Only the first current position is read.
        val current = el.optJSONArray("currentPositions")?.optJSONObject(0)
        val title = (current?.opt("title") as? String ?: "").trim()
        val company = (current?.opt("companyName") as? String ?: "").trim()
        // "Title at Company" when both are present. A company with no title gives no headline,
        // though company is still reported.
        val headline = when {
            title.isNotEmpty() && company.isNotEmpty() -> "$title at $company"
            title.isNotEmpty() -> title
            else -> null
        }
        val location = (el.opt("geoRegion") as? String ?: "").trim()
        val deg = LinkedInJs.number(el.opt("degree"))?.takeIf { it.isFinite() }
        // Integral degrees become Long, so 2.0 gives 2; fractional values stay Double.
        val degree: Any? = deg?.let { if (it == rint(it)) it.toLong() else it }
        val leadKeyObj = leadKey ?: return null
        // profile_urn and member_urn carry the same member URN. linkedin_url is built from the
        // lead key, not from the member id.
        return LinkedInJs.obj(
            "name" to name,
            "headline" to headline,
            "company" to company.ifEmpty { null },
            "location" to location.ifEmpty { null },
            "linkedin_url" to "https://www.linkedin.com/in/$leadKeyObj",
            "profile_urn" to member?.let { "urn:li:member:$it" },
            "member_urn" to member?.let { "urn:li:member:$it" },
            "image_url" to picture(el.opt("profilePictureDisplayImage")),
            "sales_nav_id" to leadKeyObj,
            "connection_degree" to degree,
        )
    }

    /** A sales-api account-search element → a normalized company, or null without a name. */
    fun company(el: JSONObject): JSONObject? {
        // The name is the only requirement; every other field may be null.
        val name = (el.opt("companyName") as? String ?: "").trim()
        if (name.isEmpty()) return null
        // The numeric id is reused both as the company URL path and inside the fsd_company URN.
        val urn = LinkedInVoyager.firstMatch(el.opt("entityUrn") as? String ?: "", "urn:li:fs_salesCompany:(\\d+)")
        val industry = (el.opt("industry") as? String ?: "").trim()
        // employeeDisplayCount of any non-null type is stringified; only when it is missing or
        // empty does the employeeCountRange string apply.
        val size = (el.opt("employeeDisplayCount").let { if (it == null || it == JSONObject.NULL) null else LinkedInJs.jsString(it).takeIf { s -> s.isNotEmpty() } }
            ?: (el.opt("employeeCountRange") as? String)?.takeIf { it.isNotEmpty() })
        val description = (el.opt("description") as? String ?: "").trim()
        // location, followerCount and universalName are always null here, so the row keeps the
        // same keys as other company rows.
        return LinkedInJs.obj(
            "name" to name,
            "industry" to industry.ifEmpty { null },
            "employees" to size,
            "location" to null,
            "followerCount" to null,
            "description" to description.ifEmpty { null },
            "universalName" to null,
            "linkedin_url" to urn?.let { "https://www.linkedin.com/company/$it" },
            "company_urn" to urn?.let { "urn:li:fsd_company:$it" },
            "image_url" to picture(el.opt("companyPictureDisplayImage")),
        )
    }
}
