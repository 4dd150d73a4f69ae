/*
 * Routes hrefs whose first segment is tickets, customers or partners to support screens. A second
 * segment is treated as an id and opens that item's detail screen; without one, the list screen
 * opens. Any other root returns null, and sign-out clears the saved comment drafts.
 */
package company.thetool.everything.features.support

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.FeatureStub
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object SupportFeature : Feature() {
    override val id = "support"
    private val owns = setOf("tickets", "customers", "partners")

    override fun screen(href: Href): Screen? {
        val root = href.first ?: return null
        if (root !in owns) return null
        // getOrNull gives null for a one-segment href such as tickets instead of throwing, which
        // selects the list screen.
        val id = href.parts.getOrNull(1)
        return Screen(false) {
            when (root) {
                "tickets" -> id?.let { TicketDetailScreen(it) } ?: TicketsScreen()
                "customers" -> id?.let { CustomerDetailScreen(it) } ?: CustomersScreen()
                "partners" -> id?.let { PartnerProfileScreen(it) } ?: PartnersScreen()
                else -> FeatureStub(href)
            }
        }
    }

    // A comment typed and not sent is its typist's: it goes at sign-out.
    override fun onSignedOut() = commentDrafts.clear()
}
