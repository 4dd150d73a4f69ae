/*
 * Groups JSON role records into per-company timeline groups and formats their dates and durations
 * for display. groups sorts roles newest-first and files each into a bucket under its lowercased
 * company id or name, opening a new bucket when no existing bucket for that key is continuous with
 * the role. Buckets take their domain and logo from a matching company record, then roles and
 * groups are ordered for display. dateLine and tenure both rely on duration, which counts calendar
 * months.
 */
package company.thetool.everything.features.records

import company.thetool.everything.data.Dates
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

/**
 * Timeline contiguity grouping (roles at the same company are split only by a
 * gap longer than 60 days, so a return after a longer break becomes a separate
 * group) plus the display helpers.
 */
object RecordExperience {

    /**
     * key is the company key plus the bucket's creation index, so two separate stints at one
     * company get distinct keys.
     */
    data class Group(
        val key: String,
        val company: String,
        val companyId: String?,
        val domain: String?,
        val logo: String?,
        val roles: List<JsonObject>,
    )

    // --- Contiguity grouping --------------------------------------------

    fun groups(list: List<JsonObject>, companies: List<JsonObject>): List<Group> {
        /**
         * Sorts on the raw start_date text, so the order is lexicographic; roles without a start
         * get an empty string and sort last.
         */
        val ordered = list.sortedByDescending { it.text("start_date") ?: "" }
        data class Mut(var key: String, var company: String, var companyId: String?,
                       var domain: String?, var logo: String?, val roles: MutableList<JsonObject>)
        val out = ArrayList<Mut>()
        /**
         * Holds each company key's bucket indices into out, in creation order.
         */
        val byCompany = HashMap<String, MutableList<Int>>()

        /**
         * Gives start and end as epoch seconds despite the name ms; a current role's end is the
         * present moment.
         */
        fun bounds(role: JsonObject): Pair<Double?, Double?> {
            fun ms(key: String, current: Boolean): Double? {
                if (current) return System.currentTimeMillis() / 1000.0
                val d = Dates.parse(role.text(key)) ?: return null
                return d.epochSecond.toDouble()
            }
            return ms("start_date", false) to ms("end_date", role.flag("is_current"))
        }

        fun continuous(bucket: Mut, role: JsonObject): Boolean {
            val (rs, re) = bounds(role)
            // A role with no known dates joins the first bucket it is checked against.
            if (rs == null && re == null) return true
            for (m in bucket.roles) {
                val (mStart, mEnd) = bounds(m)
                if (mStart == null && mEnd == null) return true
                // A missing bound collapses onto the other one, giving a single-point interval.
                // Overlapping intervals give a gap of 0.
                val a0 = rs ?: re!!; val a1 = re ?: rs!!
                val b0 = mStart ?: mEnd!!; val b1 = mEnd ?: mStart!!
                val gap = maxOf(0.0, maxOf(a0, b0) - minOf(a1, b1))
                // The limit is 5,184,000 seconds. A role ending 1 Jan and another starting 15 Mar
                // are 73 days apart, so they are not continuous.
                if (gap <= 60 * 86400) return true
            }
            return false
        }

        for (role in ordered) {
            // company_id wins over company_name, and roles with neither share the empty key.
            val name = (role.text("company_id") ?: role.text("company_name") ?: "").lowercase(Locale.ROOT)
            // Picks the earliest-created continuous bucket for this company.
            val match = byCompany[name]?.firstOrNull { idx -> continuous(out[idx], role) }
            if (match != null) {
                out[match].roles.add(role)
            } else {
                val company = role.text("company_name") ?: ""
                // Looks for a company record by id first, then by a case-insensitive name match.
                val record = role.text("company_id")?.let { cid -> companies.firstOrNull { it.id == cid } }
                    ?: companies.firstOrNull { (it.text("name") ?: "").equals(company, true) }
                byCompany.getOrPut(name) { mutableListOf() }.add(out.size)
                out.add(Mut(
                    "$name#${out.size}", company, role.text("company_id"),
                    record?.text("domain"), record?.text("logo_url"), mutableListOf(role),
                ))
            }
        }

        return out
            .map { g ->
                val roles = g.roles.sortedWith(
                    ThenByStartDateComparator(ThenByCurrentComparator(compareByDescending<JsonObject> { it.flag("is_primary") }))
                )
                // The first role carrying its own company_logo_url overrides the company record's
                // logo.
                val logo = roles.firstNotNullOfOrNull { it.text("company_logo_url") } ?: g.logo
                Group(g.key, g.company, g.companyId, g.domain, logo, roles)
            }
            .sortedWith(
                compareByDescending<Group> { g -> g.roles.any { it.flag("is_primary") } }
                    .thenByDescending { g -> g.roles.any { it.flag("is_current") } }
                    .thenByDescending { g -> g.roles.mapNotNull { it.text("start_date") }.maxOrNull() ?: "" }
            )
    }

    // --- Display ----------------------------------------------------------

    fun month(d: Instant): String {
        // Formats in UTC so the month does not depend on the system zone.
        val zdt = d.atZone(java.time.ZoneOffset.UTC)
        return "${MONTHS[zdt.monthValue - 1]} ${zdt.year}"
    }

    /** Month range plus duration for a single role, or null when neither is known. */
    fun dateLine(role: JsonObject): String? {
        val start = role.dateOf("start_date")
        val end = role.dateOf("end_date")
        val current = role.flag("is_current")
        val tenure = duration(start, if (current) null else end, current)
        var range = ""
        if (start != null || end != null || current) {
            val s = start?.let { month(it) } ?: ""
            val e = if (current) "Present" else (end?.let { month(it) } ?: "")
            // With both ends known, shows "Mar 2020 – Jun 2021". With only a start, the range is
            // open-ended. A current role with no start shows just "Present".
            range = when {
                s.isNotEmpty() && e.isNotEmpty() -> "$s – $e"
                s.isNotEmpty() -> "$s – Present"
                else -> e
            }
        }
        val lines = listOfNotNull(
            range.takeIf { it.isNotEmpty() },
            tenure,
        )
        // Returns null when neither the range nor the duration is available.
        return lines.joinToString(" · ").ifEmpty { null }
    }

    /** First-start to last-end (Present when any stint is current). */
    fun tenure(roles: List<JsonObject>): String? {
        // Returns null unless at least one role has a start date.
        val start = roles.mapNotNull { it.dateOf("start_date") }.minOrNull() ?: return null
        val current = roles.any { it.flag("is_current") }
        // With no end dates at all, the duration runs to today.
        val end = if (current) null else roles.mapNotNull { it.dateOf("end_date") }.maxOrNull()
        return duration(start, end, current)
    }

    /** "3 yrs 4 mos"; open-ended end = today. */
    fun duration(start: Instant?, end: Instant?, current: Boolean): String? {
        if (start == null) return null
        val s = start.atZone(java.time.ZoneOffset.UTC).toLocalDate()
        // An open end uses today in the system default zone, while the start is read in UTC.
        val e = if (current || end == null) LocalDate.now()
        else end.atZone(java.time.ZoneOffset.UTC).toLocalDate()
        if (e.isBefore(s)) return null
        // Counts inclusively. From 15 Jan to 15 Mar this is 2 + 1 = 3 months, and to 14 Mar it is
        // 2. A total of 40 months prints "3 yrs 4 mos".
        var totalMonths = (e.year - s.year) * 12 + (e.monthValue - s.monthValue)
        if (e.dayOfMonth >= s.dayOfMonth) totalMonths += 1
        if (totalMonths <= 0) return "Less than a month"
        val years = totalMonths / 12
        val months = totalMonths % 12
        return listOfNotNull(
            years.takeIf { it > 0 }?.let { "$it yr" + if (it > 1) "s" else "" },
            months.takeIf { it > 0 }?.let { "$it mo" + if (it > 1) "s" else "" },
        ).joinToString(" ").ifEmpty { "Less than a month" }
    }

    /**
     * Indexed by monthValue - 1.
     */
    private val MONTHS = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sept","Oct","Nov","Dec")

    /**
     * Shadows java.util.Locale so that Locale.ROOT resolves inside this object.
     */
    private object Locale {
        val ROOT: java.util.Locale = java.util.Locale.ROOT
    }
}
