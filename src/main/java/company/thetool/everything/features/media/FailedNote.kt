/*
 * Lazy-list item that shows an empty-state note titled "Couldn't load media", whose body text
 * comes from the shared failure state through readFailed.
 */
package company.thetool.everything.features.media

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.EmptyNote

internal class FailedNote(
    private val failed: MutableState<String?>,
) : @Composable ((LazyItemScope) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        EmptyNote(
            title = "Couldn't load media",
            body = readFailed(failed),
        )
    }
}
