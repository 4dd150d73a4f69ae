/*
 * Shows an empty-state note for a lazy list item, with a fixed title about folders failing to load
 * and the given message as detail.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote

internal class FoldersLoadErrorNote(
    private val message: String,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        EmptyNote("Couldn't load folders", message)
    }
}
