/*
 * Renders Buckets for the model inside a lazy list item and turns its callback into a tab change.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BucketsItem(
    private val model: SeqDetailModel,
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The callback takes no value and always switches to the "people" tab via setTab.
        Buckets(model) { setTab(model, tab, "people") }
    }
}
