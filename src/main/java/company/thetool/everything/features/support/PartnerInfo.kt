/*
 * Holds a partner and its commercial terms, built from an SJ node by from, which maps each
 * snake_case key to its field; id and name are read with str, the rest with text or double. A type
 * that text leaves null falls back to "company".
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A partner (a company unless the type says otherwise) plus its commercial terms. */
data class PartnerInfo(
    val type: String,
    val id: String,
    val name: String,
    val domain: String?,
    val logoUrl: String?,
    val imageUrl: String?,
    val email: String?,
    val jobTitle: String?,
    val introFee: Double?,
    val revSharePct: Double?,
    val ratePct: Double?,
    val salesRole: String?,
    val terms: String?,
    val territory: String?,
    val refCode: String?,
) {
    /**
     * Case-sensitive exact match, so any other type string makes this false.
     */
    val isCompany: Boolean get() = type == "company"

    companion object {
        fun from(j: SJ) = PartnerInfo(
            j.get("type").text ?: "company",
            j.get("id").str,
            j.get("name").str,
            j.get("domain").text,
            j.get("logo_url").text,
            j.get("image_url").text,
            j.get("email").text, j.get("job_title").text,
            j.get("intro_fee").double, j.get("rev_share_pct").double,
            j.get("rate_pct").double, j.get("sales_role").text,
            j.get("terms").text, j.get("territory").text,
            j.get("ref_code").text,
        )
    }
}
