/*
 * Shows an empty-state note inside a lazy list, with the current message from the shared nullable
 * failure state as its subtitle.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.EmptyNote

internal class TargetingScreenFailureItem(val failure: (MutableState<String?>)) {
    @Composable
    fun LazyItemScope.Content() {
        EmptyNote(title = "Couldn't load this", subtitle = failure.readFailure())
    }
}
