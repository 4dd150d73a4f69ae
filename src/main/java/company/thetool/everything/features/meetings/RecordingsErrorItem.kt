/*
 * Renders one lazy-list item saying that recordings failed to load. The title is fixed, and the
 * body comes from the shared error state through errorText.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.EmptyNote

internal class RecordingsErrorItem(
    private val error: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        EmptyNote(title = "Couldn't load recordings.", body = errorText(error))
    }
}
