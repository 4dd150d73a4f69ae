package company.thetool.everything.features.support

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders only the rows passed in; it reads nothing from the store.
 */
internal class CustomersBoardItem(private val rows: List<CustomerSummary>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Fixed height, since the board sits inside a lazy list's unbounded scroll axis.
        CustomersBoard(rows, modifier = Modifier.height(560.dp))
    }
}
