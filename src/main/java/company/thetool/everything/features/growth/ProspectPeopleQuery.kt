package company.thetool.everything.features.growth

import company.thetool.everything.linkedin.LinkedInJs
import org.json.JSONArray
import org.json.JSONObject

// ── People query + waterfall config ─────────────────────────────────────────

data class ProspectPeopleQuery(
    val companies: List<ProspectCompanyPick> = emptyList(),
    val network: List<String> = emptyList(),       // connection degree values
    val roles: List<String> = emptyList(),         // title terms
    val seniority: List<String> = emptyList(),     // ProspectFilterOptions.seniority values
    val departments: List<String> = emptyList(),   // ProspectFilterOptions.departments values
    val geos: List<ProspectEntity> = emptyList(),
    // Sales Navigator-only advanced filters (empty = not applied)
    val headcount: List<String> = emptyList(),     // companyHeadcount codes
    val yearsInRole: List<String> = emptyList(),   // yearsInRole codes
    val yearsAtCompany: List<String> = emptyList(),// yearsAtCompany codes
    val changedJobs: Boolean = false,
    val postedOnLinkedIn: Boolean = false,
    val companyTypes: List<String> = emptyList(),  // companyType codes
    val yearsOfExperience: List<String> = emptyList(), // yearsOfExperience codes
    val languages: List<String> = emptyList(),     // profileLanguage codes
    val pastCompanies: List<ProspectCompanyPick> = emptyList(),
    val pastTitles: List<ProspectEntity> = emptyList(),
    val schools: List<ProspectEntity> = emptyList(),
    val categories: List<ProspectEntity> = emptyList(),
    // Local Sales Navigator seat only: extra network filters, each sent as a
    // boolean body param.
    val networkFlags: List<String> = emptyList(),
    // Waterfall run: search the companies tier by tier.
    val waterfall: Boolean = false,
    val tiers: List<List<String>> = listOf(emptyList()), // one people-title list per ladder rung
    val perCompany: Int = 5
) {
    // True when any filter differs from the defaults (waterfall settings aside),
    // or a waterfall has at least one usable tier.
    val hasFilters: Boolean
        get() = copy(waterfall = false, tiers = listOf(emptyList()), perCompany = 5) != ProspectPeopleQuery()
            || (waterfall && readyTiers.isNotEmpty())

    // Trimmed, de-duplicated, empty rungs dropped - the shape the engine reads.
    val readyTiers: List<List<String>>
        get() = tiers.map { t ->
            val seen = mutableSetOf<String>()
            // Terms are trimmed, blanks dropped, and duplicates compared case-insensitively so the
            // first spelling wins, e.g. [" CTO", "cto", ""] becomes ["CTO"]. Rungs left empty are
            // then removed, and only the first 10 that remain are kept.
            t.map { it.trim() }.filter { it.isNotEmpty() && seen.add(it.lowercase()) }
        }.filter { it.isNotEmpty() }.take(10)

    /**
     * A waterfall runs per company, so it needs at least one company as well as one usable rung.
     */
    val canRunWaterfall: Boolean get() = waterfall && companies.isNotEmpty() && readyTiers.isNotEmpty()

    // The query narrowed to one company and one rung's titles, without the
    // seniority/department presets - what a single waterfall node searches.
    fun forTier(company: ProspectCompanyPick, titles: List<String>): ProspectPeopleQuery =
        copy(companies = listOf(company), roles = titles, seniority = emptyList(),
            departments = emptyList(), waterfall = false)

    // Labels of the active filters that only a Sales Navigator search applies.
    val salesNavOnlyLabels: List<String> get() = buildList {
        if (headcount.isNotEmpty()) add("Company headcount")
        if (yearsInRole.isNotEmpty()) add("Years in current role")
        if (yearsAtCompany.isNotEmpty()) add("Years at company")
        if (changedJobs || postedOnLinkedIn) add("Recent activity")
        if (companyTypes.isNotEmpty()) add("Company type")
        if (yearsOfExperience.isNotEmpty()) add("Years of experience")
        if (pastCompanies.isNotEmpty()) add("Past company")
        if (pastTitles.isNotEmpty()) add("Past job title")
        if (schools.isNotEmpty()) add("School")
        if (categories.isNotEmpty()) add("Category interest")
        if (languages.isNotEmpty()) add("Profile language")
    }

    // Search terms for roles + the seniority/department presets, quoting multi-word terms.
    val titleQuery: String get() {
        // Role terms come first, then seniority terms, then department terms. Duplicates across
        // them are kept.
        val senT = ProspectFilterOptions.seniority.filter { it.value in seniority }.flatMap { it.terms }
        val deptT = ProspectFilterOptions.departments.filter { it.value in departments }.flatMap { it.terms }
        return orGroup(roles + senT + deptT)
    }

    // ── LinkedIn (free): people search params ──
    val linkedin: JSONObject get() = JSONObject().apply {
        // Network and geo are always present, even as empty arrays. Title and company are added
        // only when they are set.
        put("network", JSONArray(network))
        // The free search takes full geo URNs, while the Sales Navigator body sends the bare
        // value.
        put("geoUrn", JSONArray(geos.map { "urn:li:geo:${it.value}" }))
        if (titleQuery.isNotEmpty()) put("title", titleQuery)
        if (companies.isNotEmpty()) put("currentCompany", JSONArray(companies.map { it.id }))
    }

    companion object {
        private fun quote(t: String): String {
            val s = t.trim()
            // Multi-word terms are wrapped in double quotes so they match as a phrase, e.g. VP
            // Sales becomes "VP Sales". Single words are sent bare.
            return if (s.any { it.isWhitespace() }) "\"$s\"" else s
        }
        fun orGroup(terms: List<String>): String {
            // Terms that are blank after trimming are dropped, so a list of blanks yields "".
            val cleaned = terms.map(::quote).filter { it.isNotEmpty() }
            return when (cleaned.size) {
                // One term is sent without parentheses. Two or more are grouped, e.g. ["CTO", "VP
                // Sales"] gives (CTO OR "VP Sales"). No terms give an empty string.
                0 -> ""; 1 -> cleaned[0]; else -> "(" + cleaned.joinToString(" OR ") + ")"
            }
        }
    }

    // ── Sales Navigator: filter body plus the keyword title query for presets
    //    that have no Sales Navigator code. ──
    fun salesNav(localSeat: Boolean): Pair<JSONObject, String> {
        val senFacs = ProspectFilterOptions.seniority.filter { it.value in seniority }
        val deptFacs = ProspectFilterOptions.departments.filter { it.value in departments }
        val b = JSONObject()
        // Several presets can map to the same code, so codes are de-duplicated before they are
        // sent.
        val sn = senFacs.flatMap { it.sn ?: emptyList() }.distinct()
        val fn = deptFacs.flatMap { it.sn ?: emptyList() }.distinct()
        if (sn.isNotEmpty()) b.put("seniority", JSONArray(sn))
        if (fn.isNotEmpty()) b.put("function", JSONArray(fn))
        if (geos.isNotEmpty()) b.put("geo", JSONArray(geos.map { it.value }))
        if (companies.isNotEmpty()) b.put("currentCompany", JSONArray(companies.map { it.id }))
        if (headcount.isNotEmpty()) b.put("companyHeadcount", JSONArray(headcount))
        if (yearsInRole.isNotEmpty()) b.put("yearsInRole", JSONArray(yearsInRole))
        if (yearsAtCompany.isNotEmpty()) b.put("yearsAtCompany", JSONArray(yearsAtCompany))
        if (changedJobs) b.put("changedJobs", true)
        if (postedOnLinkedIn) b.put("postedOnLinkedIn", true)
        if (companyTypes.isNotEmpty()) b.put("companyType", JSONArray(companyTypes))
        if (yearsOfExperience.isNotEmpty()) b.put("yearsOfExperience", JSONArray(yearsOfExperience))
        if (languages.isNotEmpty()) b.put("profileLanguage", JSONArray(languages))
        if (pastCompanies.isNotEmpty()) b.put("pastCompany", JSONArray(pastCompanies.map { it.id }))
        if (pastTitles.isNotEmpty()) b.put("pastTitle", salesNavEntities(pastTitles))
        if (schools.isNotEmpty()) b.put("school", salesNavEntities(schools))
        if (categories.isNotEmpty()) b.put("categoryInterest", salesNavEntities(categories))
        // Network scope only goes out for a local seat.
        if (localSeat) {
            // Connection degree is sent only for a local seat.
            if (network.isNotEmpty()) b.put("connectionDegree", JSONArray(network))
            // Each extra network flag is its own boolean param.
            for (flag in networkFlags) b.put(flag, true)
        }
        // Presets that have no Sales Navigator code fall back to keyword terms. Presets that do
        // have a code go only into the body above, so they are not searched twice.
        val titleFac = senFacs.filter { it.sn == null }.flatMap { it.terms } +
            deptFacs.filter { it.sn == null }.flatMap { it.terms }
        return b to orGroup(roles + titleFac)
    }

    /**
     * These filters are sent as value/label objects, while past companies are sent as ids.
     */
    private fun salesNavEntities(list: List<ProspectEntity>): JSONArray =
        JSONArray(list.map { LinkedInJs.obj("value" to it.value, "label" to it.label) })
}
