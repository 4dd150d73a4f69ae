/*
 * Suspend step that deletes one skill by id, then confirms with a toast and navigates back.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.api.Api
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.CoroutineScope

internal class SkillDeleter(
    private val id: String,
    private val nav: AppNav,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.deleteJson("/api/skills/${id}")
            Toasts.show("Skill deleted")
            nav.back()
        } catch (e: Exception) {
            Toasts.error("Failed to delete skill")
        }
    }
}
