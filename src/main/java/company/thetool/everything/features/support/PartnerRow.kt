/*
 * Holds one partner's profile, commission terms and activity counts, read from an SJ object, plus
 * derived display values. The companion factory fills each field from a snake_case key. Missing
 * counts and money default to zero, and a missing type defaults to "company". Operators that
 * PartnerPersonRef.from maps to null are dropped.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnerRow(
    val type: String,
    val id: String,
    val name: String,
    val domain: String?,
    val logoUrl: String?,
    val imageUrl: String?,
    val territory: String?,
    val salesRole: String?,
    val introFee: Double?,
    val revSharePct: Double?,
    val ratePct: Double?,
    val operators: List<PartnerPersonRef>,
    val signups: Int, val intros: Int, val accounts: Int,
    val deals: Int, val dealsWon: Int, val plans: Int,
    val revenue: Double,
    val commission: Double,
) {
    /**
     * Only the exact lowercase string "company" matches, and because from() defaults a missing
     * type to "company", rows without a type count as companies.
     */
    val isCompany get() = type == "company"

    // Non-zero terms joined with " + ", then the sales role, dropping empty parts.
    val termsSummary: String
        get() = listOf(
            listOfNotNull(
                introFee?.takeIf { it != 0.0 }?.let { "$${PartnerFormat.num(it)}/intro" },
                revSharePct?.takeIf { it != 0.0 }?.let { "${SupportFormat.trimmed(it)}% rev share" },
                ratePct?.takeIf { it != 0.0 }?.let { "${SupportFormat.trimmed(it)}% rate" },
            ).joinToString(" + "),
            PartnerFormat.role(salesRole, true) ?: "",
        ).filter { it.isNotEmpty() }.joinToString(" · ")

    companion object {
        // Optional text and rate fields stay null when absent, while every counter falls back to 0
        // and revenue and commission to 0.0, so sorting and totals never meet null. The name is
        // read with .str, which yields a non-null String.
        fun from(j: SJ) = PartnerRow(
            type = j["type"].text ?: "company", id = j["id"].idOr(),
            name = j["name"].str, domain = j["domain"].text, logoUrl = j["logo_url"].text,
            imageUrl = j["image_url"].text, territory = j["territory"].text,
            salesRole = j["sales_role"].text, introFee = j["intro_fee"].double,
            revSharePct = j["rev_share_pct"].double, ratePct = j["rate_pct"].double,
            operators = j["operators"].array.mapNotNull(PartnerPersonRef::from),
            signups = j["signups"].int ?: 0, intros = j["intros"].int ?: 0,
            accounts = j["accounts"].int ?: 0, deals = j["deals"].int ?: 0,
            dealsWon = j["deals_won"].int ?: 0, plans = j["plans"].int ?: 0,
            revenue = j["revenue"].double ?: 0.0, commission = j["commission"].double ?: 0.0,
        )
    }
}
