/*
 * Callback that opens the /deals route for this deal's id through the app navigator.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.nav.AppNav

internal class OpenDealAction(
    private val nav: AppNav,
    private val deal: DealRecord,
) : () -> Unit {
    override fun invoke() {
        nav.open("/deals/${deal.id}")
    }
}
