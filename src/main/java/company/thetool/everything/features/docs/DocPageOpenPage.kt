/*
 * When invoked with a page id, navigates to that page through openPage.
 */
package company.thetool.everything.features.docs

import company.thetool.everything.nav.AppNav

internal class DocPageOpenPage(
    private val nav: AppNav,
) : (String) -> Unit {
    override fun invoke(pageId: String) {
        openPage(nav, pageId)
    }
}
