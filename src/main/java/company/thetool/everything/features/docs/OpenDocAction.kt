/*
 * Opens a document by id; for example, id "abc" navigates to "/docs/abc".
 */
package company.thetool.everything.features.docs

import company.thetool.everything.nav.AppNav

internal class OpenDocAction(private val nav: AppNav) : (String) -> Unit {
    override fun invoke(id: String) {
        nav.open("/docs/$id")
    }
}
