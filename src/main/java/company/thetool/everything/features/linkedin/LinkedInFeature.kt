/*
 * Maps LinkedIn paths to screens: "/linkedin" opens the home screen, "/linkedin/connect" opens a
 * modal connect screen, and any other path gives null.
 */
package company.thetool.everything.features.linkedin

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object LinkedInFeature : Feature() {
    override val id = "linkedin"
    override fun screen(href: Href): Screen? = when (href.path) {
        "/linkedin" -> Screen { LinkedInHomeScreen() }
        "/linkedin/connect" -> Screen(modal = true) { LinkedInConnectScreen() }
        else -> null
    }
}
