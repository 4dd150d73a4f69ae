/*
 * Callable that opens the path "/plans/" plus p's id field as a string, through nav.open.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav

internal class PlanOpenAction(private val nav: AppNav, private val p: SJ) : () -> Unit {
    override fun invoke() = nav.open("/plans/${p["id"].str}")
}
