/*
 * Shows the empty-state note of a lazy list, with wording that depends on whether the given
 * company list has any entries.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EmptyNote
import kotlinx.serialization.json.JsonObject

internal class CallBlitzEmptyNote(
    private val list: List<JsonObject>,
) : @Composable
    (LazyItemScope) -> Unit
{
    @Composable
    override fun invoke(it: LazyItemScope) {
        // An empty list shows the no-companies text; a non-empty list means nothing matched, so it
        // shows "No matches".
        EmptyNote(
            text = if (list.isEmpty()) "No companies with people" else "No matches",
        )
    }

}
