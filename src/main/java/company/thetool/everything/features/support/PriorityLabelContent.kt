/*
 * Fills the priority anchor row with one pill, built from the current priority string, which is
 * read again on every recomposition.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PriorityLabelContent(private val priority: MutableState<String>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        TicketPriorityPill(priority.value)
    }
}
