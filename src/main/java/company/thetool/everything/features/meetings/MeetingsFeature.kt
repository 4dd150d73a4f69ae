/*
 * Routes calendar hrefs with exactly one part to MeetingsScreen; any other href gets null.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object MeetingsFeature : Feature() {
    override val id = "meetings"

    override fun screen(href: Href): Screen? {
        return when {
            // A calendar href with two parts falls through to null.
            href.first == "calendar" && href.parts.size == 1 ->
                Screen(false) { MeetingsScreen(href) }
            else -> null
        }
    }
}
