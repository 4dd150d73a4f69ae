/*
 * Acts as a composable lambda that shows one of three visuals for a bubble image slot. The
 * uploading state is read during composition, so a change to it recomposes the slot. While it is
 * true, the placeholder wins even when a custom URL is set.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage

internal class BubbleImageSlot(private val customUrl: String?, private val uploading: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (uploading.value) {
            // Upload in progress: show a dimmed placeholder instead of the image.
            Box(Modifier.size(22.dp).clip(ContinuousShape(6.dp)).background(Palette.oat).alpha(0.7f))
        } else if (customUrl != null) {
            RemoteImage(customUrl, Modifier.size(20.dp), ContentScale.Fit)
        } else {
            // With neither an upload nor a URL, a 14 dp icon tinted secondary is shown.
            IconView(SG.image, 14.dp, tint = Palette.secondary)
        }
    }
}
