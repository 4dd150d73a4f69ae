/*
 * Draws one board card per ticket record in list order, wiring open to that ticket's route and
 * menu to the caller's callback.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import company.thetool.everything.nav.AppNav

/** cards inside each stage column */
internal class TicketsBoardColumn(
    private val cards: List<TicketRecord>,
    private val nav: AppNav,
    private val onMenu: (TicketRecord) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Each loop pass binds its own r, so every card's lambdas capture their own record.
        for (r in cards) {
            TicketBoardCard(
                ticket = r,
                onOpen = { nav.open("/tickets/${r.id}") },
                onMenu = { onMenu(r) },
            )
        }
    }
}
