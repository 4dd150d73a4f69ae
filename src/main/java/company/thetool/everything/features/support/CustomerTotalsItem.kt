/*
 * Wraps the customer totals view as a lazy-list item, drawn from the row list given at
 * construction.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CustomerTotalsItem(private val rows: List<CustomerSummary>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        CustomerTotals(rows)
    }
}
