/*
 * Reads a ticket's company relation from j.one(), giving null unless that is an object with an id.
 */
package company.thetool.everything.features.support

import company.thetool.everything.features.settings.SJ

/** The company relation on a ticket. */
data class TicketCompanyRef(val id: String, val name: String?, val logoUrl: String?, val domain: String?) {
    companion object {
        fun from(j: SJ): TicketCompanyRef? {
            val c = j.one()
            return if (c.isObject && c["id"].text != null)
                // Only the id is required; name, logo URL and domain may each be null.
                TicketCompanyRef(c["id"].str, c["name"].text, c["logo_url"].text, c["domain"].text)
            else null
        }
    }
}
