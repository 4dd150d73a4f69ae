/*
 * Wraps RecordBoard(store) so the board can be placed as a single lazy-list item.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.RecordBoardItem(store: RecordListStore) {
    RecordBoard(store)
}
