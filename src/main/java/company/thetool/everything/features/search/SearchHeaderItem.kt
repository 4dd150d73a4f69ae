/*
 * Draws the top item of the search list without holding state of its own. The query text and the
 * chosen platform set live in MutableState objects owned by the caller. Each edit here writes
 * straight back into them, so the caller rebuilds the list from the new values.
 */
package company.thetool.everything.features.search

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

/**
 * Header row of the search list: search field + platform toggles + clear/close(x),
 * followed by a 1dp divider.
 */
@Composable
internal fun LazyItemScope.SearchHeaderItem(
    selected: SRow?,
    flat: List<SRow>,
    nav: AppNav,
    context: Context,
    hasQuery: Boolean,
    queryState: MutableState<String>,
    platformsState: MutableState<Set<SearchPlatform>>,
) {
    // A fixed 48dp height and 6dp spacing keep the icon, field, toggles and x button on one
    // centred line, and weight(1f) gives the field whatever width is left.
    Row(Modifier
        .fillMaxWidth()
        .height(48.dp)
        .padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        IconView(Icon.search, 16.dp, tint = Palette.ink.copy(alpha = 0.5f))
        // Each keystroke replaces queryState.value, and no capitalisation or autocorrect means the
        // query is searched exactly as typed.
        PlainField(
            queryState.value,
            { queryState.value = it },
            "Search",
            Modifier.weight(1f),
            SearchTheme.input(),
            imeAction = ImeAction.Go,
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            singleLine = true,
            onDone = {
                // Submitting opens the selected row, or the first result when nothing is selected
                (selected ?: flat.firstOrNull())?.let { Haptic.light(); activateSearch(nav, context, it) }
            },
        )
        // The toggles receive the current set and write a whole new set back in one assignment.
        SearchPlatformToggles(platformsState.value, { platformsState.value = it })
        // The x button's tap and label are both chosen by hasQuery: with text, a tap empties the
        // query and search stays open, while with an empty query the same tap closes search.
        Box(Modifier
            .size(28.dp)
            .tap(
                onClick = {
                    if (hasQuery) {
                        queryState.value = ""
                    } else {
                        closeSearch(nav)
                    }
                }
            )
            .semanticsLabel(if (hasQuery) "Clear search" else "Close search"), contentAlignment = Alignment.Center) { IconView(Icon.x, 16.dp, tint = Adaptive.current(SearchTheme.muted)) }
    }
    // Drawn outside the Row, so the divider spans the full width and ignores the 12dp horizontal
    // padding.
    Box(Modifier
        .fillMaxWidth()
        .height(1.dp)
        .background(Adaptive.current(SearchTheme.border)))
}
