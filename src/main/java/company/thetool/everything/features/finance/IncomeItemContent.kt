/*
 * Renders one lazy-list row by looking up the item at index and passing it to IncomeRow.
 */
package company.thetool.everything.features.finance

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class IncomeItemContent(private val items: List<J>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) = IncomeRow(items[index])
}
