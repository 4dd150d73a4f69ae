/*
 * Empty-state lazy item for the screenshot list, whose wording depends only on whether the list
 * all is empty.
 */
package company.thetool.everything.features.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote
import kotlinx.serialization.json.JsonObject

internal class NoScreenshotsNote(
    private val all: List<JsonObject>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // An empty all shows "No screenshots yet" with a capture hint; a non-empty all shows "No
        // screenshots match" and a null body.
        EmptyNote(
            title = if (all.isEmpty()) "No screenshots yet" else "No screenshots match",
            body = if (all.isEmpty()) "Capture one from the desktop app." else null,
        )
    }
}
