/*
 * Click handler that pushes a navigation route built from one person's id, title and image URL.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.nav.AppNav

internal class OpenPersonAction(
    private val nav: AppNav,
    private val p: InboxPerson,
) : Function0<Unit> {
    override fun invoke() {
        val userId = p.id
        // Title falls back from name to email, then to "Unknown", so the route never gets a null
        // title.
        val title = p.name ?: p.email ?: "Unknown"
        val imageUrl = p.imageUrl
        nav.push(
            EntityTarget(
                contactId = userId,
                name = title,
                imageUrl = imageUrl,
            ).href()
        )
    }
}
