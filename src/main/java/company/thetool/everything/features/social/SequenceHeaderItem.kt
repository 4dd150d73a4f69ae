/*
 * Adapts a header composable into lazy-list item content, ignoring the item scope and just calling
 * it.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SequenceHeaderItem(
    val header: @Composable () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        header()
    }
}
