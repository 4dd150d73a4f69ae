package company.thetool.everything.features.brief

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/** The Brief feature module, shown as the home screen. */
object BriefFeature : Feature() {
    override val id = "brief"

    /** The routes the Brief owns. */
    private val owns = setOf("home")

    /**
     * Matches home only with at most one path part.
     */
    override fun screen(href: Href): Screen? =
        if (href.first in owns && href.parts.size <= 1) Screen(false) { BriefScreen(href) } else null

    /**
     * Clears the stored brief and both scope fields together.
     */
    override fun onSignedOut() {
        BriefStore.reset()
        BriefScopeSelection.value = null
        BriefScopeSelection.label = null
    }
}
