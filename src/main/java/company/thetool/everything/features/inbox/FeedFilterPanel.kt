/*
 * Shows a 270dp anchored panel of filter content while filterOpen is true, handing the same flag
 * to FilterPanelContent.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.AnchoredPanel

@Composable
fun FeedFilterPanel(
    filterOpen: MutableState<Boolean>,
    state: FeedState,
    tab: InboxTab
) {
    AnchoredPanel(
        expanded = filterOpen.value,
        onDismiss = remember { { filterOpen.value = false } },
        width = 270.dp,
    ) {
        FilterPanelContent(
            state = state,
            tab = tab,
            filterOpen = filterOpen
        )
    }
}
