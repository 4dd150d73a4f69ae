/*
 * Hosts the messaging screen: MessagingScreen keeps the room model, the selected scope key and a
 * search toggle across recompositions, and loads messages on entry and on pull-to-refresh. Its
 * Page shows a search action and wraps MessagingScreenBoxContent, which reads the same state to
 * build a lazy list. The list shows the scope switcher, then the search row while searching is on.
 * It then shows a loading placeholder until the model reports loaded, and after that the rooms of
 * the current scope in unread, channel and direct-message sections.
 */
package company.thetool.everything.features.messaging

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PullRefresh

@Composable
private fun BoxScope.MessagingScreenBoxContent(
    padding: PaddingValues,
    switcher: PageBarSwitcher,
    nav: AppNav,
    model: MessagingModel,
    searching: MutableState<Boolean>,
    scope: MutableState<String>
) {
    // Only top and bottom padding are taken from the page insets, and the bottom gets an extra
    // 120dp on top of the page's bottom inset.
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
            // Ends the list builder early, so the empty-state row and the three sections are
            // emitted only once model.loaded is true.
            return@LazyColumn
        }

        // Rooms come from the model for the currently selected scope key, so switching tabs
        // rebuilds this list from a different scope.
        val all = model.rooms(scope.value)
        // The empty-state row receives the scope state and the current search text; the section
        // calls below still run with empty lists.
        if (all.isEmpty()) item { MessagingEmptyRoomsItem(scope, model.search) }

        // Any room with unread messages lands here whether or not it is a DM, so a DM with unread
        // 2 shows under Unread, not Direct messages.
        section("Unread", all.filter { it.unread > 0 }) { nav.push(it.href()) }
        section("Channels", all.filter { it.unread == 0 && !it.isDM }) { nav.push(it.href()) }
        // Each section's click handler pushes the room's href onto the navigator.
        section("Direct messages", all.filter { it.unread == 0 && it.isDM }) { nav.push(it.href()) }
    }
}

/** Messaging: the team's and the community's channels and direct messages. */
@Composable
fun MessagingScreen() {
    val nav = LocalNav.current
    val model = remember { MessagingModel() }
    // Starts on "internal", the key of the Team option; the switcher writes the chosen option key
    // back into this state.
    val scope = remember { mutableStateOf("internal") }
    val searching = remember { mutableStateOf(false) }
    // Keyed on Unit, so the initial load runs once each time the screen enters composition; later
    // loads come from PullRefresh.
    LaunchedEffect(Unit) { loadMessages(model) }
    val switcher = PageBarSwitcher(
        options = listOf(PageBarSwitcher.Option("internal", "Team"), PageBarSwitcher.Option("community", "Community")),
        selected = scope.value,
        select = { scope.value = it },
    )
    Page(
        title = "Messaging",
        actions = listOf(
            PageBarAction("Search", Icon.search, isOn = searching.value) {
                searching.value = !searching.value
                // Turning search off also clears model.search.
                if (!searching.value) model.search = ""
            },
        ),
    ) { pad ->
        PullRefresh(onRefresh = { loadMessages(model) }, topInset = pad.calculateTopPadding()) {
            MessagingScreenBoxContent(pad, switcher, nav, model, searching, scope)
        }
    }
}
