/*
 * Holds a partner account read from an SJ object by snake_case keys; the id goes through idOr, and
 * only name is non-nullable.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

data class PartnerAccount(
    val id: String,
    val name: String,
    val domain: String?,
    val logoUrl: String?,
    val status: String?,
) {
    companion object {
        fun from(j: SJ) = PartnerAccount(
            id = idOr(j["id"]),
            name = j["name"].str,
            domain = j["domain"].text,
            logoUrl = j["logo_url"].text,
            status = j["status"].text,
        )
    }
}
