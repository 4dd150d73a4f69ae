package company.thetool.everything.nav

import androidx.navigation.NavGraphBuilder

/**
 * A feature owns a cluster of routes. It maps an href to a [Screen] via
 * [screen], may contribute nav-graph plumbing via [graph], and hooks
 * sign-in / sign-out.
 */
abstract class Feature {
    /**
     * Each registry entry supplies its own id; routing in [Features.screen] goes through [screen],
     * never through this id.
     */
    abstract val id: String

    /**
     * Match one [href] and build the matching [Screen], or null if this
     * feature doesn't own that route.
     */
    abstract fun screen(href: Href): Screen?

    /** Optional Navigation-Compose graph plumbing. */
    open fun NavGraphBuilder.graph() {}

    /** Optional sign-in hook. */
    open fun onSignedIn() {}

    /** Optional sign-out hook. */
    @Throws(InterruptedException::class)
    open fun onSignedOut() {}
}
