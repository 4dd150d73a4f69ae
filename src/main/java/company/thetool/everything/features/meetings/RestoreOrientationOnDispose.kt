/*
 * Serves as the cleanup result of a DisposableEffect. It keeps the activity and the orientation
 * recorded earlier, and puts that orientation back when the effect is disposed.
 */
package company.thetool.everything.features.meetings

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

/** Restores the activity orientation when the player leaves composition. */
private class RestoreOrientationOnDispose(
    private val activity: Activity?,
    private val before: Int?,
) : DisposableEffectResult {
    override fun dispose() {
        // With no recorded orientation it falls back to UNSPECIFIED, and a null activity makes
        // this a no-op.
        activity?.requestedOrientation = before ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
