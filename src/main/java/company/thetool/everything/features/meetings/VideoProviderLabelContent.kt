/*
 * Renders the video-provider menu row label by passing the location's provider to
 * MtgLocation.providerLabel.
 */
package company.thetool.everything.features.meetings

import androidx.compose.runtime.Composable

internal class VideoProviderLabelContent(
    private val location: MtgLocation,
) {
    @Composable
    operator fun invoke() {
        MtgMenuRowLabel(MtgLocation.providerLabel(location.videoProvider))
    }
}
