/*
 * Click handler that pushes a navigation route built from one company's id, title and domain.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.nav.AppNav

internal class OpenCompanyAction(
    private val nav: AppNav,
    private val c: InboxCompany,
) : Function0<Unit> {
    override fun invoke() {
        val orgId = c.id
        // Title falls back from name to domain, then to "Unknown", so the route never gets a null
        // title.
        val title = c.name ?: c.domain ?: "Unknown"
        val domain = c.domain
        nav.push(
            EntityTarget(
                companyId = orgId,
                name = title,
                domain = domain,
            ).href()
        )
    }
}
