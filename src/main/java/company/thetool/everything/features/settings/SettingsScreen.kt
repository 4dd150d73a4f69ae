/*
 * Renders the settings home screen and the row composables it is built from. SettingsScreen keeps
 * the search text in local state. A blank query shows the tab groups, with admin-only tabs removed
 * for non-admins, and each row navigates to its tab. A non-blank query shows the matches from
 * SettingsSearchIndex instead. Choosing a match, or pressing the keyboard search action, goes
 * through open, which clears focus, navigates with the tab and an optional anchor, and then
 * empties the query so the screen falls back to the grouped list.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Motion
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// Settings home: search field on top, then either the grouped tab list or the search results.
@Composable
fun SettingsScreen() {
    val nav = LocalNav.current
    val focus = LocalFocusManager.current
    // The query drives both the clear button and which branch AnimatedContent shows, and open
    // resets it to empty after navigating.
    var query by remember { mutableStateOf("") }

    // Keyed on Unit, so the load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { SettingsSession.load() }

    // Tab groups, in display order; admin-only tabs are listed only for admins.
    val groups: List<List<SettingsTab>> = listOf(
        listOf(SettingsTab.Profile, SettingsTab.Security, SettingsTab.Notifications, SettingsTab.Tasks),
        listOf(SettingsTab.Workspace, SettingsTab.Team, SettingsTab.Permissions, SettingsTab.Billing),
        listOf(SettingsTab.Integrations, SettingsTab.Apps, SettingsTab.CustomDomains),
        listOf(SettingsTab.WebsiteChat, SettingsTab.Support, SettingsTab.Calls,
            SettingsTab.Enrichment, SettingsTab.WebsiteTracking, SettingsTab.Forms),
    ).map { g -> g.filter { !it.adminOnly || SettingsSession.isAdmin } }

    SettingsPage(title = "Settings") {
        // Search field
        Row(
            Modifier.padding(horizontal = 16.dp).padding(top = 10.dp).fillMaxWidth()
                .height(44.dp).border(1.dp, Palette.hairline, capsule).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            IconView(Icon.search, 16.dp, tint = Palette.secondary)
            // The keyboard search action runs the same search as the results list and opens only
            // the first entry; with no matches firstOrNull yields null and nothing happens.
            PlainField(query, { query = it }, "Search settings...",
                modifier = Modifier.weight(1f), style = Type.sans(16.sp),
                imeAction = ImeAction.Search, capitalization = KeyboardCapitalization.None,
                autoCorrect = false, onSearch = {
                    SettingsSearchIndex.search(query, SettingsSession.isAdmin)
                        .firstOrNull()?.let { open(focus, nav, { query = it }, it) }
                })
            // This tests isNotEmpty while the list below tests isBlank, so a query of three spaces
            // shows the clear button but still shows the grouped tabs.
            if (query.isNotEmpty())
                Box(Modifier.size(24.dp).tap { query = "" }
                    .semanticsLabel("Clear search"), contentAlignment = Alignment.Center) {
                    IconView(Icon.x, 14.dp, tint = Palette.secondary)
                }
        }
        // The target state is only the blank flag, so typing more characters does not fade again;
        // the crossfade plays only when the query switches between blank and non-blank.
        AnimatedContent(
            query.isBlank(),
            transitionSpec = { fadeIn(Motion.smooth()) togetherWith fadeOut(Motion.smooth()) },
            label = "settings",
        ) { blank ->
            if (blank) {
                // The groups are rebuilt and filtered on each recomposition using the admin flag
                // current at that time.
                Column { groups.forEachIndexed { gi, group ->
                    Column {
                        // Only gaps between groups get a spacer. A group emptied by the admin
                        // filter still adds its 28dp gap when it is not the first.
                        if (gi > 0) Spacer(Modifier.height(28.dp))
                        group.forEachIndexed { idx, t ->
                            TabRow(t) { nav.open("/settings?tab=${t.raw}") }
                            // Inset divider between rows
                            if (idx != group.lastIndex)
                                // A divider goes between rows only. TabRow's label starts at 58dp
                                // (14 padding + 30 badge + 14 gap), so this line begins just
                                // before the text and leaves the badge column clear.
                                Hairline(Modifier.padding(start = 57.dp))
                        }
                    }
                } }
            } else {
                // Results are recomputed whenever this branch recomposes, with the same query and
                // admin flag the search action uses, so the first row shown is the one the search
                // key opens.
                val results = SettingsSearchIndex.search(query, SettingsSession.isAdmin)
                Column {
                    if (results.isEmpty()) {
                        Box(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp)) {
                            Text("No settings found.", style = Type.sans(16.sp, color = Palette.secondary))
                        }
                    } else results.forEach { r ->
                        Row(
                            Modifier.fillMaxWidth().settingsPress(onClick = { open(focus, nav, { query = it }, r) })
                                .padding(horizontal = 14.dp, vertical = 12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon and the caption both come from the entry's tab, so entries
                            // with the same label in different tabs can still be told apart.
                            IconView(r.tab.icon, 16.dp, tint = Palette.ink.copy(alpha = .74f))
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(r.label, style = Type.sans(16.sp, Palette.ink))
                                Text(r.tab.label, style = Type.caption)
                            }
                        }
                    }
                }
            }
        }
    }
}

// Row showing the signed-in user's profile.
@Composable
internal fun MeRow(onClick: () -> Unit) {
    // The profile is read directly at composition, and each get(...).text may be null, which the
    // fallbacks below handle.
    val me = SettingsSession.profile
    Row(
        Modifier.fillMaxWidth().settingsPress(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp).semanticsLabel("Profile"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no full name, the avatar is built from the session email instead.
        Avatar(me.get("full_name").text ?: SettingsSession.email,
            me.get("avatar_url").text, 44.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(me.get("full_name").text ?: "Profile", style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
            // With no full name and an empty email, both lines read "Profile".
            Text(SettingsSession.email.ifEmpty { "Profile" }, style = Type.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        IconView(Icon.chevronRight, 15.dp, tint = Palette.tertiary)
    }
}

// Settings tab row: rounded icon badge, label and chevron.
@Composable
internal fun TabRow(tab: SettingsTab, onClick: () -> Unit) {
    // heightIn sets only a minimum, so a long label that wraps makes the row taller instead of
    // clipping it.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).settingsPress(onClick = onClick)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            Modifier.size(30.dp).background(Palette.oat, ContinuousShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) { IconView(tab.icon, 17.dp, tint = Palette.ink.copy(alpha = .80f)) }
        // The label takes the remaining width, which pins the chevron to the trailing edge.
        Text(tab.label, Modifier.weight(1f), style = Type.sans(16.sp, color = Palette.ink))
        IconView(Icon.chevronRight, 15.dp, tint = Palette.tertiary)
    }
}

/**
 * Shared by the result rows, the keyboard search action and openSettingsSearchEntry. setQuery lets
 * each caller reset whichever state holds its query.
 */
private fun open(
    focus: FocusManager,
    nav: AppNav,
    setQuery: (String) -> Unit, r: SettingsSearchEntry,
) {
    // Focus is cleared first so the search field no longer holds focus when the app navigates
    // away.
    focus.clearFocus()
    // A tab raw value "t" with hash "h" gives "/settings?tab=t&anchor=h", and a null hash gives
    // just "/settings?tab=t". The values go into the string as they are.
    nav.open("/settings?tab=${r.tab.raw}" + if (r.hash != null) "&anchor=${r.hash}" else "")
    // Emptying the query last makes the screen show the grouped list again once navigation returns
    // here.
    setQuery("")
}

/** Opens a search entry from a list that keeps its query in [queryState]. */
internal fun openSettingsSearchEntry(focus: FocusManager, nav: AppNav, queryState: MutableState<String>, entry: SettingsSearchEntry) =
    open(focus, nav, { queryState.value = it }, entry)
