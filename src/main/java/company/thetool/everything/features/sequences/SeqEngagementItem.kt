/*
 * A lazy-list item that renders the engagement body from the shared detail model when the list
 * invokes it.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SeqEngagementItem(private val model: SeqDetailModel) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SeqEngagementBody(model)
    }
}
