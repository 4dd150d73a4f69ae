package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.PageBarSwitcher

/**
 * Only top and bottom are taken from padding, so any start or end inset in it is not applied here.
 */
@Composable
private fun BoxScope.MessagingScreenBoxContent(
    padding: PaddingValues,
    switcher: PageBarSwitcher,
    nav: AppNav,
    model: MessagingModel,
    searching: MutableState<Boolean>,
    scope: MutableState<String>
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 120.dp
        ),
    ) {
        item { MessagingScreenSwitcherItem(switcher) }

        // Search
        if (searching.value) {
            item { MessagingScreenSearchItem(model) }
        }

        // Loading placeholder until the rooms are loaded
        if (!model.loaded) {
            item { MessagingLoadingItem() }
            // Ends the list here while loading, so neither the empty state nor any room section is
            // shown.
            return@LazyColumn
        }

        val all = model.rooms(scope.value)
        if (all.isEmpty()) item { MessagingEmptyRoomsItem(scope) }

        // A room with unread messages is listed only here, whether or not it is a DM. The other
        // two filters need unread == 0 and split on isDM, so each room shows in exactly one
        // section.
        section("Unread", all.filter { it.unread > 0 }) { nav.push(it.href()) }
        section("Channels", all.filter { it.unread == 0 && !it.isDM }) { nav.push(it.href()) }
        section("Direct messages", all.filter { it.unread == 0 && it.isDM }) { nav.push(it.href()) }
    }
}
