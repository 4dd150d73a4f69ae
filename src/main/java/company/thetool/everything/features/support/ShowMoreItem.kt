/*
 * Renders a tappable "Show more" line for a lazy list of tickets. It shows how many tickets are
 * loaded against the store's total. On tap it launches store.showMore in the given CoroutineScope.
 * The tickets list is used only for its size.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lazy-list item: loads the next page of tickets when tapped. */
internal class ShowMoreItem(
    private val tickets: List<TicketRecord>,
    private val store: TicketsStore,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            "Show more (${tickets.size} of ${store.total ?: tickets.size})",
            style = Type.sans(14.sp, color = Palette.secondary),
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().height(44.dp)
                .tap { this@ShowMoreItem.scope.launch { store.showMore() } }
                .padding(top = 12.dp),
        )
    }
}
