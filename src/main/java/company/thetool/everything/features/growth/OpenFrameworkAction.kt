/*
 * Click callback that opens "/frameworks/<id>" for one framework, so an id of 42 opens
 * "/frameworks/42".
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.nav.AppNav

internal class OpenFrameworkAction(
    private val nav: AppNav,
    private val framework: SJ,
) : () -> Unit {

    override fun invoke() {
        nav.open("/frameworks/${framework["id"].str}")
    }
}
