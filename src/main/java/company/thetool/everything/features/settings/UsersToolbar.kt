/*
 * Renders a users-list toolbar whose icon buttons open a search field, a filter picker and a sort
 * picker. Each control reads and writes the search, filter and sort values on the passed
 * UsersStore. The three local booleans only decide which field or popup is open. Filter options
 * carry "type:value" ids, which the select handler splits to choose the store filter to toggle and
 * which also rebuild the picker's selection set. Applied filters show again as chips below the
 * row, and tapping a chip clears its filter; caller content from extra sits at the row's trailing
 * end.
 */
package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.GlassPicker
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.searchPill
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

// Toolbar with search, filter and sort controls; extra content sits at the trailing end.
@Composable internal fun UsersToolbar(store: UsersStore, extra: @Composable () -> Unit) {
    // This flag only records that the user opened search; the field also stays visible while
    // store.search holds text, so toggling it off does not hide a live query.
    var search by remember { mutableStateOf(false) }
    var filter by remember { mutableStateOf(false) }
    var sort by remember { mutableStateOf(false) }
    // The text after the first colon is what gets written to the store, so picking "status:active"
    // sets statusFilter to "active". Team options are appended after the fixed status and role
    // options.
    val filterOptions = listOf(
        PickerOption("status:active", "Active", SettingsTheme.success),
        PickerOption("status:invited", "Invited", Color(0xFFF5EBC8)),
        PickerOption("status:inactive", "Inactive", Palette.ink.copy(alpha = 0.3f)),
        PickerOption("role:owner", "Owner", UsersDot.role("owner")),
        PickerOption("role:admin", "Admin", UsersDot.role("admin")),
        PickerOption("role:member", "Member", UsersDot.role("member")),
    ) + store.teams.map {
        // Team ids follow "team:", and the split below uses limit 2, so a team id containing
        // colons survives intact.
        PickerOption("team:${it.id}", it.name, icon = Icon.users)
    }
    // Each pair is the id stored in store.sortColumn and the label shown in the picker.
    val sortColumns = listOf(
        "name" to "Name", "email" to "Email", "role" to "Role", "status" to "Status",
        "teams" to "Teams", "manager" to "Manager", "department" to "Department",
        "joined" to "Joined",
    )
    // Labels of the filters currently applied, keyed by filter type.
    val active = buildList {
        // The stored value is shown with its first letter capitalized, e.g. "invited" becomes
        // "Status: Invited".
        store.statusFilter?.let {
            add("status" to "Status: ${it.replaceFirstChar(Char::uppercase)}")
        }
        store.roleFilter?.let {
            add("role" to "Role: ${it.replaceFirstChar(Char::uppercase)}")
        }
        // If no team in store.teams has this id, the label is just "Team: " with an empty name,
        // but the chip still appears and can clear the filter.
        store.teamFilter?.let { id ->
            add("team" to "Team: ${store.teams.firstOrNull { it.id == id }?.name.orEmpty()}")
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Search toggle button.
            ToolbarIcon(Icon.search.asset, search || store.search.isNotEmpty(), "Search") { search = !search }
            // Filter picker.
            Box {
                // The icon is highlighted while any filter applies; tapping it only opens the
                // picker.
                ToolbarIcon(SG.sliders, active.isNotEmpty(), "Filter") { filter = true }
                // onSelect never resets the open flag, so the picker stays open across selections
                // until dismissed. The selection is rebuilt from the store, so each filter type
                // contributes at most one id.
                GlassPicker(
                    open = filter,
                    onDismiss = { filter = false },
                    options = filterOptions,
                    selection = setOfNotNull(
                        store.statusFilter?.let { "status:$it" },
                        store.roleFilter?.let { "role:$it" },
                        store.teamFilter?.let { "team:$it" },
                    ),
                    searchable = true,
                    searchPlaceholder = "filter",
                    onSelect = { option ->
                        val (type, value) = option.id.split(":", limit = 2).let {
                            // An id without a colon yields an empty value and, being neither
                            // status nor role, lands in the team branch. Picking the current value
                            // clears it, e.g. "role:admin" twice sets roleFilter to "admin" and
                            // then null; picking another value of the same type replaces it.
                            it[0] to (if (it.size > 1) it[1] else "")
                        }
                        when (type) {
                            "status" -> store.statusFilter = if (store.statusFilter == value) null else value
                            "role" -> store.roleFilter = if (store.roleFilter == value) null else value
                            else -> store.teamFilter = if (store.teamFilter == value) null else value
                        }
                    },
                )
            }
            // Sort selector.
            Box {
                // The sort icon is highlighted whenever sorting differs from the default of name
                // ascending.
                ToolbarIcon(
                    Icon.sort.asset,
                    store.sortColumn != "name" || !store.sortAscending,
                    "Sort",
                ) { sort = true }
                GlassPicker(
                    open = sort,
                    onDismiss = { sort = false },
                    options = sortColumns.map { (id, name) ->
                        PickerOption(
                            id = id,
                            name = name,
                            icon = if (store.sortColumn == id) {
                                // Only the current sort column gets a chevron: up for ascending,
                                // down for descending.
                                if (store.sortAscending) Icon.chevronUp else Icon.chevronDown
                            } else null,
                        )
                    },
                    selection = setOf(store.sortColumn),
                    searchPlaceholder = "column",
                    onSelect = { option ->
                        if (store.sortColumn == option.id) {
                            // Reselecting the current column flips direction, e.g. name ascending
                            // becomes name descending.
                            store.sortAscending = !store.sortAscending
                        } else {
                            // Switching to another column always starts ascending, whatever the
                            // previous direction was.
                            store.sortColumn = option.id
                            store.sortAscending = true
                        }
                    },
                )
            }
            // This weighted empty box takes the leftover width and pushes extra() to the trailing
            // end.
            Box(Modifier.weight(1f))
            extra()
        }
        // Search field.
        AnimatedVisibility(search || store.search.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().height(38.dp).searchPill().padding(horizontal = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                IconView(Icon.search, 15.dp, tint = Palette.secondary)
                // Every edit is written straight to store.search, with no local copy of the text.
                PlainField(
                    value = store.search,
                    onChange = { store.search = it },
                    placeholder = "Search name or email...",
                    modifier = Modifier.weight(1f),
                    font = Type.sans(15.sp),
                    imeAction = ImeAction.Search,
                    capitalization = KeyboardCapitalization.None,
                    autoCorrect = false,
                    singleLine = true,
                )
                // The clear button shows only while there is text; clearing it also hides the
                // field unless the local search flag is set.
                if (store.search.isNotEmpty()) {
                    Box(
                        Modifier.size(22.dp).tap { store.search = "" }.semanticsLabel("Clear search"),
                        contentAlignment = Alignment.Center,
                    ) { IconView(Icon.x, 13.dp, tint = Palette.secondary) }
                }
            }
        }
        // Active filter chips.
        if (active.isNotEmpty()) {
            // Each chip clears only its own filter type, and the else branch handles "team"
            // entries.
            SettingsFlow(spacing = 6.dp) {
                active.forEach { (type, label) ->
                    FilterChip(label) {
                        when (type) {
                            "status" -> store.statusFilter = null
                            "role" -> store.roleFilter = null
                            else -> store.teamFilter = null
                        }
                    }
                }
            }
        }
    }
}
