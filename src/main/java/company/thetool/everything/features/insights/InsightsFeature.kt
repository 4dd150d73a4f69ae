/*
 * Maps an insights route path to the screen it shows. screen() picks a composable for each known
 * path and passes query values such as "tab" or "user" through href.param. Any other path gives
 * null. Signing out clears the shared InsightCache.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/** Analytics and reporting screens, chosen by the route path. */
object InsightsFeature : Feature() {
    override val id = "insights"

    override fun screen(href: Href): Screen? {
        // An unknown path, such as "/admin/other", makes the when give null, and the elvis then
        // returns null from screen() rather than an empty Screen.
        val content: (@Composable () -> Unit)? = when (href.path) {
            "/overview" -> { { OverviewScreen() } }
            "/goals" -> { { GoalsScreen(href.param("tab")) } }
            "/reports" -> { { ReportsScreen(href.param("tab")) } }
            "/website-visitors" -> { { WebsiteVisitorsScreen(href.param("tab")) } }
            "/team-activity" -> { { TeamActivityScreen(href.param("user")) } }
            "/admin" -> { { AdminScreen() } }
            "/admin/email" -> { { AdminEmailScreen() } }
            "/admin/phone" -> { { AdminPhoneScreen() } }
            "/admin/referrals" -> { { AdminMembersScreen(kind = "referrals") } }
            "/admin/ads" -> { { AdminMembersScreen(kind = "ads") } }
            else -> null
        } ?: return null
        // content can't be null by this point, so the safe call always renders it.
        return Screen(fullScreen = false) { content?.invoke() }
    }

    override fun onSignedOut() = InsightCache.clear()
}
