package company.thetool.everything.features.deals

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object DealsFeature : Feature() {
    override val id = "deals"

    override fun screen(href: Href): Screen? {
        // Only hrefs whose first segment is `deals` get a screen here; returning null means this
        // feature shows none.
        if (href.first != "deals") return null
        // `?web=1` keeps the route on the web surface.
        if (href.param("web") == "1") return null
        // `/deals` is the dashboard; any deeper path opens the deal
        // detail for the second path segment.
        return if (href.parts.size == 1) Screen { DealsScreen(href) }
        else Screen { DealDetailScreen(href.parts[1]) }
    }

    override fun onSignedOut() { DealsStore.clear(); dealCommentEdits.clear() }
}
