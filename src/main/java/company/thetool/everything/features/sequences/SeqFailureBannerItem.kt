/*
 * A lazy-list item that shows the failure banner for the given pair. Viewing failures narrows the
 * model to the Failed bucket and clears the selected step before switching the tab to people.
 * Retry is handed to the model.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SeqFailureBannerItem(private val pair: Pair<Int, String>, private val model: SeqDetailModel, private val tab: MutableState<String>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        FailureBanner(
        failed = pair,
        onViewFailed = { model.buckets = setOf(SeqStates.Bucket.Failed); model.selectedStep = null; setTab(model, tab, "people") },
        onRetryFailed = { model.retryFailed() },
    )
    }
}
