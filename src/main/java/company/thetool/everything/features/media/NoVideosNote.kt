/*
 * Empty-state lazy item for the video list, with a title chosen from the list all.
 */
package company.thetool.everything.features.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote
import kotlinx.serialization.json.JsonObject

internal class NoVideosNote(
    private val all: List<JsonObject>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The title switches only on all.isEmpty(), giving "No videos yet" for empty and "No
        // videos match" otherwise, with no body.
        EmptyNote(
            title = if (all.isEmpty()) "No videos yet" else "No videos match",
        )
    }
}
