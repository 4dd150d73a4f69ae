/*
 * Holds only the navigator. The recording comes in as the callback argument, and both go to
 * openRecording.
 */
package company.thetool.everything.features.meetings

import company.thetool.everything.nav.AppNav

internal class OpenRecordingHandler(
    private val nav: AppNav,
) : (MtgRecording) -> Unit {
    override fun invoke(rec: MtgRecording) {
        openRecording(nav, rec)
    }
}
