package company.thetool.everything.features.records

import java.net.URLDecoder

import kotlinx.serialization.json.JsonObject

// LinkedIn identifier sanitizing. Each record stores input in several
// loosely-typed fields (linkedin_url, linkedin_urn, sales_navigator_urn,
// linkedin_id) and real values arrive as full URLs, fsd_*/fs_* URNs, bare
// vanity slugs, and bare ACw/ACoA ids — all for the SAME entity. Only
// strictly-parsed forms are returned, so an unrecognized shape yields null.
object RecordLinkedInIdentifier {
    // Fields to scan, in priority order.
    private val personFields = listOf(
        "linkedin_url", "linkedin_urn",
        "sales_navigator_urn", "linkedin_id",
    )

    // A canonical, strictly-parsed LinkedIn identifier.
    data class Parsed(
        // e.g. profile_urn | sales_nav_urn | member_urn | vanity_name | numeric_id | company_*
        val type: String,
        // canonical key
        val value: String,
    )

    // "<type>:<lowercased-key>" — dedups the same entity across field formats.
    fun normalized(input: String): String {
        // Input that doesn't parse has no type prefix. It only matches other input with the same
        // text, ignoring case.
        val parsed = person(input)
        return if (parsed != null) {
            "${parsed.type}:${parsed.value.lowercase()}"
        } else {
            input.lowercase()
        }
    }

    // Parses a single LinkedIn person identifier (URL, urn:li:*, or bare
    // ACw/ACoA/vanity/numeric id) into its canonical form, or null if it isn't
    // a recognized shape. Strict by design.
    fun person(input: String): Parsed? {
        val raw = input.trim()
        if (raw.isEmpty()) return null

        // Uses find rather than a full match, so the pattern may appear anywhere in the input.
        // Only the first capture group is returned.
        fun match(pattern: String): String? =
            pattern.toRegex(RegexOption.IGNORE_CASE).find(raw)?.groupValues?.getOrNull(1)

        // linkedin.com/(in|pub)/key
        match("""linkedin\.com/(?:in|pub)/([^/?#]+)""")?.let { key ->
            val k = decode(key).trim('/')
            return when {
                k.matches(Regex("""^ACw[A-Za-z0-9_-]+$""")) -> Parsed("sales_nav_urn", k)
                k.matches(Regex("""^ACoAA[A-Za-z0-9_-]+$""")) -> Parsed("profile_urn", k)
                else -> Parsed("vanity_name", k)
            }
        }

        // linkedin.com/sales/lead/(ACw…)
        match("""linkedin\.com/sales/lead/(ACw[A-Za-z0-9_-]+)""")?.let {
            return Parsed("sales_nav_urn", it)
        }

        // urn:li:fsd_profile:<urn>
        match("""urn:li:fsd_profile:([A-Za-z0-9_-]+)""")?.let {
            return Parsed("profile_urn", it)
        }

        // urn:li:member:<numeric>
        match("""urn:li:member:(\d+)""")?.let {
            return Parsed("member_urn", it)
        }

        // Bare tokens, in most-specific → least-specific order.
        if (raw.matches(Regex("""^ACw[A-Za-z0-9_-]+$"""))) return Parsed("sales_nav_urn", raw)
        if (raw.matches(Regex("""^ACoAA[A-Za-z0-9_-]+$"""))) return Parsed("profile_urn", raw)
        // raw is known to be non-empty here. isDigit also accepts non-ASCII Unicode digits.
        if (raw.all { it.isDigit() }) return Parsed("numeric_id", raw)
        // Any other single token with no '/', ':' or space counts as a vanity slug.
        if (!raw.contains('/') && !raw.contains(':') && !raw.contains(' '))
            return Parsed("vanity_name", raw)

        return null
    }

    // Company variant: linkedin.com/company/<vanity>, /sales/company/<id>,
    // numeric id, vanity slug, or a fsd_company/fs_salesCompany urn.
    fun company(input: String): Parsed? {
        val raw = input.trim()
        if (raw.isEmpty()) return null

        fun match(pattern: String): String? =
            pattern.toRegex(RegexOption.IGNORE_CASE).find(raw)?.groupValues?.getOrNull(1)

        // linkedin.com/company/<vanity|numeric>
        match("""linkedin\.com/company/([A-Za-z0-9_.-]+)""")?.let {
            val k = it.trim('/')
            // A numeric path segment is typed as company_numeric, not company_vanity.
            return Parsed(if (k.all { ch -> ch.isDigit() }) "company_numeric" else "company_vanity", k)
        }

        // linkedin.com/sales/company/<numeric>
        match("""linkedin\.com/sales/company/(\d+)""")?.let {
            return Parsed("company_numeric", it)
        }

        // urn:li:fsd_company:<numeric>
        match("""urn:li:fsd_company:(\d+)""")?.let {
            return Parsed("company_urn", it)
        }
        // urn:li:fs_salesCompany:<numeric>
        match("""urn:li:fs_salesCompany:(\d+)""")?.let {
            return Parsed("company_numeric", it)
        }

        if (raw.all { it.isDigit() }) return Parsed("company_numeric", raw)
        // Unlike person slugs, a company slug may contain only letters, digits, '_', '.' and '-'.
        if (raw.matches(Regex("""^[A-Za-z0-9_.-]+$"""))) return Parsed("company_vanity", raw)

        return null
    }

    // Best person identifier for a row, scanning every LinkedIn field and
    // returning the first that parses. Null if none parse.
    fun bestPerson(r: JsonObject): Parsed? {
        for (field in personFields) {
            val value = r.text(field) ?: continue
            val parsed = person(value)
            if (parsed != null) return parsed
        }
        return null
    }

    // Company variant of bestPerson.
    fun bestCompany(r: JsonObject): Parsed? {
        // Scans the same fields as bestPerson, in the same order. The first field that parses
        // wins.
        for (field in personFields) {
            val value = r.text(field) ?: continue
            val parsed = company(value)
            if (parsed != null) return parsed
        }
        return null
    }

    // URL-decode a LinkedIn slug; the raw slug is kept if decoding fails.
    private fun decode(s: String): String =
        try {
            // Besides %-escapes, this also turns '+' into a space. A malformed escape throws, and
            // the catch returns the raw slug.
            URLDecoder.decode(s, "UTF-8")
        } catch (_: Throwable) {
            s
        }
}
