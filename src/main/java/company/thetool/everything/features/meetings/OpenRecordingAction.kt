/*
 * Binds a navigator and one recording into a no-argument callback that calls openRecording with
 * them.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.nav.AppNav

internal class OpenRecordingAction(
    private val rec: MtgRecording,
    private val nav: AppNav,
) : () -> Unit {
    override fun invoke() {
        openRecording(nav, rec)
    }
}
