package company.thetool.everything.features.tasks

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/**
 * Only the bare tasks route gets a native screen. Deeper paths such as tasks/x have more parts and
 * return null.
 */
object TasksFeature : Feature() {
    override val id = "tasks"

    // The native /tasks screen.
    override fun screen(href: Href): Screen? =
        when {
            // With ?web=1 no native screen is returned, leaving the route to the caller.
            href.first == "tasks" && href.parts.size == 1 && href.param("web") != "1" ->
                Screen(false) { TasksScreen(href) }
            else -> null
        }
}
