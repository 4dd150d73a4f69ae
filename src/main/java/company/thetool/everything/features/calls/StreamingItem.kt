package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** The in-flight assistant bubble: a shimmering label plus the streamed
 *  text so far, with any fenced block cut off. */
internal class StreamingItem(
    private val streaming: String
) {
    /**
     * A new streamed text is a new item, so every streamed chunk recomposes this bubble.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            ShimmerText(
                "Building your list",
                Type.sans(14.sp, FontWeight.Medium, Palette.ink)
            )
            val partial = streaming
            // Before the first chunk arrives, only the shimmer label shows.
            if (partial.isNotEmpty()) {
                // stripFence cuts at the first fence, even an unclosed one, so raw JSON never
                // shows mid-stream; six lines cap the bubble's height.
                Text(
                    CallListReply.stripFence(partial),
                    maxLines = 6,
                    style = Type.sans(13.sp, color = Palette.secondary)
                )
            }
        }
    }
}
