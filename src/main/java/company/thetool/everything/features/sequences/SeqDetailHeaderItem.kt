/*
 * Wraps the sequence detail header as a lazy-list item, and the header's callback sets the shared
 * iconOpen state to true for any holder of that state to react to.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SeqDetailHeaderItem(private val model: SeqDetailModel, private val sequence: SeqSequence, private val iconOpen: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        DetailHeader(model, sequence) { iconOpen.value = true }
    }
}
