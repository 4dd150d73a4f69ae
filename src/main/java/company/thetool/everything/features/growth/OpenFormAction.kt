/*
 * No-argument callback that opens the page for one form, chosen by id.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.nav.AppNav

internal class OpenFormAction(private val nav: AppNav, private val form: FormItem) : () -> Unit {
    override fun invoke() {
        // An id of abc gives the path /forms/abc.
        nav.open("/forms/${form.id}")
    }
}
