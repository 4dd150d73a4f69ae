/*
 * A callable object that opens the route for its link's id when invoked, so id 42 gives /links/42.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.nav.AppNav

internal class OpenLinkAction(
    private val nav: AppNav,
    private val link: LinkItem,
) : Function0<Unit> {
    override fun invoke() {
        nav.open("/links/${link.id}")
    }
}
