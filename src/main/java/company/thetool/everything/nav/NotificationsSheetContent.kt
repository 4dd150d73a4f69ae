/*
 * Renders the notifications sheet as one lazy column whose content depends on two inputs: whether
 * loading has finished, and whether any rows exist. Each row is wrapped in a swipe container, and
 * all rows share a single open-row state. A swipe dismisses the row through NotificationsStore,
 * while a tap asks the store for a destination. The sheet closes and navigation follows only when
 * that destination is non-null.
 */
package company.thetool.everything.nav

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SwipeAction
import company.thetool.everything.ui.kit.SwipeRow

/**
 * The notifications sheet body: a loading indicator, an empty note, or the list of notifications,
 * each of which can be swiped away or opened.
 */
internal class NotificationsSheetContent(
    private val loaded: State<Boolean>,
    private val rows: List<AppNotification>,
    private val onDismiss: () -> Unit,
    private val nav: AppNav,
    private val mentions: MutableState<Boolean>,
    private val openRow: MutableState<String?>,
) {
    @Composable
    operator fun invoke(boxScope: BoxScope) {
        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(min = 300.dp), contentPadding = PaddingValues(bottom = 30.dp)) {
            // Loading is checked first, so an empty list that has not finished loading shows the
            // dots rather than the empty note.
            if (!loaded.value) {
                item { DotsBox(modifier = Modifier.fillMaxWidth(), padding = 30) }
            } else if (rows.isEmpty()) {
                item {
                    // The mentions flag only changes the empty-note wording, not which rows are
                    // shown.
                    EmptyNote(if (mentions.value) "No mentions yet" else "No notifications yet")
                }
            } else {
                // Keying by id keeps each row's swipe state with its notification when rows are
                // removed or reordered.
                items(rows, key = { it.id }) { n ->
                    SwipeRow(
                        id = n.id,
                        openId = openRow,
                        trailing = SwipeAction(Icon.x, "Dismiss", Palette.oat) { NotificationsStore.dismiss(n) },
                    ) {
                        NotificationRow(n, onOpen = {
                            val dest = NotificationsStore.open(n)
                            if (dest != null) {
                                // A null destination leaves the sheet open with nothing navigated.
                                onDismiss()
                                nav.open(dest)
                            }
                        })
                    }
                }
            }
        }
    }
}
