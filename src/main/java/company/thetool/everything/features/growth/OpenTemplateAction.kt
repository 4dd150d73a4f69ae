/*
 * A no-argument callback that opens the route "/plans/templates/" with the held id appended,
 * through nav.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.nav.AppNav

internal class OpenTemplateAction(
    private val nav: AppNav,
    private val id: String,
) : () -> Unit {

    override fun invoke() {
        nav.open("/plans/templates/" + id)
    }
}
