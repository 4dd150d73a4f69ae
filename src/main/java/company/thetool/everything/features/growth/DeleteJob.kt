/*
 * Deletes a job by id. On success it gives a success haptic and navigates back. On any exception
 * it only shows an error toast.
 */
package company.thetool.everything.features.growth

import company.thetool.everything.features.settings.SettingsHTTP
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Haptic

suspend fun deleteJob(id: String, nav: AppNav) {
    try {
        SettingsHTTP.delete("/api/job-board/jobs/$id")
        Haptic.success()
        // Reached only after the delete returns, since a throw jumps straight to the catch.
        nav.back()
    } catch (e: Exception) {
        GrowthToasts.show("Couldn't remove the job", error = true)
    }
}
