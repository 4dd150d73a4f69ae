/*
 * Holds a person the partner brought in, built from an SJ node by from; the nested company and via
 * nodes go to TicketCompanyRef.from and PartnerPersonRef.from.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** A person the partner brought in. */
data class PartnerIntro(
    val id: String,
    val name: String,
    val email: String?,
    val imageUrl: String?,
    val jobTitle: String?,
    val status: String?,
    val createdAt: String,
    val company: TicketCompanyRef?,
    val via: PartnerPersonRef?,
) {
    companion object {
        /**
         * id is read with idOr, as in PartnerDeal, not with str as in PartnerInfo.
         */
        fun from(j: SJ) = PartnerIntro(
            j.get("id").idOr(), j.get("name").str,
            j.get("email").text, j.get("image_url").text,
            j.get("job_title").text, j.get("status").text,
            j.get("created_at").str,
            TicketCompanyRef.from(j.get("company")),
            PartnerPersonRef.from(j.get("via")),
        )
    }
}
