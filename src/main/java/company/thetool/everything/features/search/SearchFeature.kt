package company.thetool.everything.features.search

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/**
 * Search lives in the shell's overlay ([SearchCard]), not on a route: it opens no screen.
 */
object SearchFeature : Feature() {
    override val id = "search"

    override fun screen(href: Href): Screen? = null
}
