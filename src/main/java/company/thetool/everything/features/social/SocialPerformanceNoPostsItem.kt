/*
 * Renders a centered placeholder line as one lazy-list entry, using the label given at
 * construction.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class SocialPerformanceNoPostsItem(
    private val noPostsLabel: String,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Full width lets TextAlign.Center center the text across the whole row. The gutter
        // padding matches the horizontal inset the post entries use, and ink at 55% alpha dims it
        // as secondary text.
        Text(
            noPostsLabel,
            modifier = Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 20.dp),
            textAlign = TextAlign.Center,
            style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
        )
    }
}
