/*
 * Deletes the resume with this id over HTTP and then navigates back, swallowing any error from the
 * delete so that navigation happens either way.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav

import kotlinx.coroutines.CoroutineScope

internal class ResumeDeleteAction(
    private val nav: AppNav,
    private val id: String,
) {
    operator suspend fun invoke(scope: CoroutineScope) {
        try {
            SettingsHTTP.delete("/api/job-board/resumes/$id")
        } catch (_: Throwable) {
            // Navigate back even if the delete failed.
        }
        nav.back()
    }

}
