/*
 * Routes hrefs whose first segment is social. social/connect/reddit opens the Reddit connect
 * screen, and any other social href opens SocialScreen. Every other href yields null.
 */
package company.thetool.everything.features.social

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object SocialFeature : Feature() {
    override val id = "social"
    override fun screen(href: Href): Screen? {
        if (href.first != "social") return null
        return if (href.parts.getOrNull(1) == "connect" && href.parts.getOrNull(2) == "reddit")
            Screen(false) { RedditConnectScreen() } else Screen(false) { SocialScreen(href) }
    }
}
