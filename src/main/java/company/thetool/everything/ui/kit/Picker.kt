/*
 * Builds the UI kit's Compose option pickers, which all list PickerOption rows filtered by
 * filterOptions and drawn by OptionRow. GlassPicker shows them in an anchored panel and reduces
 * its many alternative argument names to one value each. GlassPickerList lays them out in place,
 * with a local pick set and an inline editor open under at most one row. PopupPicker and
 * PickerField create state holders for the open flag, the committed choice, the query, search
 * focus and staged multi picks, and hand them to PickerPanel, whose rows pass them on to
 * per-option handler objects. Multi picks stay staged until Done copies them into the committed
 * set, while Cancel or dismissal restores them; PickerKt holds the single-pick and multi-toggle
 * handlers that write those holders, plus restart entries that rerun PickerField and PopupPicker
 * through runComposable.
 */
@file:JvmName("PickerUi")

package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The options whose label or subtitle contains [query], ignoring case and outer spaces. */
internal fun filterOptions(options: List<PickerOption>, query: String): List<PickerOption> {
    // Trimming first means a query of only spaces counts as empty, and "  ann " matches a label
    // "Joanna" or "ANN" alike.
    val needle = query.trim()
    // An empty needle returns the caller's own list instance rather than a filtered copy.
    if (needle.isEmpty()) return options
    return options.filter {
        // A null subtitle makes the safe call yield null, which is not == true, so such options
        // match on the label alone.
        it.label.contains(needle, ignoreCase = true) || it.subtitle?.contains(needle, ignoreCase = true) == true
    }
}

/** The leading mark of an option: its avatar, icon or colour dot, in that order of preference. */
@Composable
private fun OptionLead(option: PickerOption, showAvatars: Boolean) {
    when {
        // The first branch that holds wins, so showAvatars draws an avatar even for options that
        // carry an icon or colour; Avatar gets the label and a possibly null avatarUrl.
        option.avatarUrl != null || option.isPerson || showAvatars -> Avatar(option.label, option.avatarUrl, 22.dp)
        option.icon != null -> IconView(option.icon, 16.dp, Modifier, Palette.ink.copy(alpha = 0.8f))
        option.color != null -> Box(Modifier.size(10.dp).background(option.color, CircleShape))
        else -> return
    }
    // Reached only when a mark was drawn, since the else branch returns early; an option with no
    // mark gets no 12 dp gap, and its label starts at the row inset.
    Spacer(Modifier.width(12.dp))
}

/** One option row: lead, label over subtitle, a check when [checked]. */
@Composable
private fun OptionRow(
    option: PickerOption,
    checked: Boolean,
    showAvatars: Boolean,
    enabled: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The whole row is one tap target carrying the option label as its accessibility label;
    // enabled false turns the tap off.
    Row(
        Modifier
            .fillMaxWidth()
            .tap(enabled = enabled, onClick = onClick)
            .semanticsLabel(option.label)
            .padding(horizontal = PanelStyle.rowInsetX, vertical = PanelStyle.rowInsetY),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        OptionLead(option, showAvatars)
        // Weight 1f gives the text column all the width left after the lead and trailing items, so
        // a long label ellipsizes instead of pushing the check off the row.
        Column(Modifier.weight(1f)) {
            Text(option.label, style = Type.sans(15.sp, color = Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty subtitle is treated like a missing one, so the label sits alone in the
            // column.
            option.subtitle?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = Type.sans(12.sp, color = Palette.secondary), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // The trailing order is fixed: check mark, then the option's own trailingIcon, then the
        // caller's trailing slot; the check and the icon each get an 8 dp gap first.
        if (checked) {
            Spacer(Modifier.width(8.dp))
            IconView(Icon.check, 15.dp, Modifier, Palette.ink)
        }
        option.trailingIcon?.let {
            Spacer(Modifier.width(8.dp))
            IconView(it, 14.dp, Modifier, Palette.secondary)
        }
        // The slot brings its own spacing; GlassPickerList passes its edit button here.
        trailing?.invoke()
    }
}

/** The search row of a picker: "Search [noun]…". */
@Composable
private fun PickerSearch(query: String, onQuery: (String) -> Unit, noun: String?) {
    // A null or empty noun falls back to the plain "Search..." placeholder, while a noun "labels"
    // gives "Search labels...".
    PanelSearchField(query, onQuery, if (noun.isNullOrEmpty()) "Search..." else "Search $noun...")
    PanelDivider()
}

/**
 * The body shared by the pickers: an optional search row, the filtered options, a "Create" row
 * for a typed name that matches nothing when [onCreate] is given, and "No matches" otherwise.
 */
@Composable
private fun ColumnScope.PickerBody(
    options: List<PickerOption>,
    selected: Set<String>,
    noun: String?,
    searchable: Boolean,
    showAvatars: Boolean,
    query: MutableState<String>,
    onCreate: ((String) -> Unit)?,
    onPick: (PickerOption) -> Unit,
) {
    // The query state belongs to the caller, so text typed earlier still filters the list even
    // when the search row is hidden.
    if (searchable) PickerSearch(query.value, { query.value = it }, noun)
    val shown = filterOptions(options, query.value)
    // Height is capped at LocalPanelMaxHeight and the list scrolls past it, so long lists stay
    // inside the panel.
    Column(Modifier.heightIn(max = LocalPanelMaxHeight.current).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
        // Checks come only from the selected ids passed in; a tap reports the option through
        // onPick and keeps no selection of its own.
        shown.forEach { option -> OptionRow(option, option.id in selected, showAvatars) { onPick(option) } }
        val typed = query.value.trim()
        // The exact-match test runs case-insensitively on the whole list, not the filtered one:
        // with an option "Red", typing "red" offers no Create row, while "re" shows "Red" plus
        // Create "re".
        if (onCreate != null && typed.isNotEmpty() && options.none { it.label.equals(typed, ignoreCase = true) }) {
            // Creating clears the query after onCreate runs, so the list shows unfiltered again.
            PanelMenuRow("Create \"$typed\"", Icon.plus, modifier = Modifier.tap(onClick = { onCreate(typed); query.value = "" }))
        } else if (shown.isEmpty()) {
            // Reached only when nothing matches and no Create row is shown, so the two never
            // appear together.
            Text("No matches", style = Type.secondary, modifier = Modifier.fillMaxWidth().padding(14.dp))
        }
    }
}

/**
 * The kit's option picker: a glass panel over its anchor listing [options], the [selected] ones
 * checked. A pick calls [onSelect]; a single-choice picker then closes, a [multi] one stays open
 * so several can be toggled. The search row shows when [searchable], or by default once there are
 * eight options or more; [title] is the noun it searches for. With [allowCreate], a typed name
 * that matches nothing can be created through [onCreate].
 *
 * Callers name several arguments differently; the trailing parameters take those names.
 */
@Composable
fun GlassPicker(
    open: Boolean = false,
    onDismiss: (() -> Unit)? = null,
    options: List<PickerOption>,
    selected: Set<String> = emptySet(),
    multi: Boolean = false,
    title: String? = null,
    searchable: Boolean? = null,
    placement: PanelPlacement? = null,
    onSelect: ((PickerOption) -> Unit)? = null,
    showAvatars: Boolean = false,
    allowCreate: Boolean = false,
    onCreate: ((String) -> Unit)? = null,
    expanded: Boolean = false,
    value: Boolean = false,
    onClose: (() -> Unit)? = null,
    onDismissRequest: (() -> Unit)? = null,
    selectedIds: Set<String>? = null,
    selection: Set<String>? = null,
    multiSelect: Boolean = false,
    label: String? = null,
    kind: String? = null,
    category: String? = null,
    groupLabel: String? = null,
    kindLabel: String? = null,
    unit: String? = null,
    noun: String? = null,
    icon: String? = null,
    mode: String? = null,
    searchPlaceholder: String? = null,
    searchPrompt: String? = null,
    placeholder: String? = null,
    typeahead: Boolean? = null,
    onPicked: ((PickerOption) -> Unit)? = null,
    onToggle: ((PickerOption) -> Unit)? = null,
    onPick: ((PickerOption) -> Unit)? = null,
) {
    // The panel shows if any of the three open flags is true.
    val shown = open || expanded || value
    // The first non-null of the three dismiss callbacks is used; with none, closing only resets
    // the query.
    val dismiss = onDismiss ?: onClose ?: onDismissRequest ?: {}
    // selectedIds outranks selection, which outranks selected; the panel keeps no copy, so checks
    // change only when the caller passes a new set.
    val picked = selectedIds ?: selection ?: selected
    val many = multi || multiSelect
    // The noun is the first non-null of the thirteen name arguments, in the listed order starting
    // with title; it only feeds the search placeholder.
    val noun = title ?: label ?: kind ?: category ?: groupLabel ?: kindLabel ?: unit ?: noun ?: icon ?: mode
        ?: searchPlaceholder ?: searchPrompt ?: placeholder
    // With no pick callback, a pick still plays the haptic and, for a single choice, closes the
    // panel.
    val select = onSelect ?: onPicked ?: onToggle ?: onPick ?: {}
    // An explicit searchable or typeahead wins; otherwise seven options hide the search row and
    // eight show it.
    val search = searchable ?: typeahead ?: (options.size >= 8)
    // The query is remembered across openings, so it is cleared explicitly on dismiss and after a
    // single pick.
    val query = remember { mutableStateOf("") }
    // Every dismissal clears the query first, so reopening starts unfiltered; a null placement
    // means Cover.
    AnchoredPanel(shown, { query.value = ""; dismiss() }, width = PanelStyle.width, placement = placement ?: PanelPlacement.Cover) {
        // allowCreate forces the search row on, since a Create row can only come from typed text.
        // onCreate is wrapped so the panel closes after it runs, and stays null unless allowCreate
        // and onCreate are both set.
        PickerBody(
            options, picked, noun, search || allowCreate, showAvatars, query,
            onCreate = if (allowCreate && onCreate != null) { name -> onCreate(name); dismiss() } else null,
        ) { option ->
            Haptic.selection()
            select(option)
            // Only a single choice closes the panel; a multi panel stays open and keeps its query,
            // so several filtered options can be toggled.
            if (!many) { query.value = ""; dismiss() }
        }
    }
}

/**
 * An editable option list laid out in place (no panel of its own): pick, add, and through each
 * row's edit button rename, recolour, move and delete the options. A typed name that matches
 * nothing can be added, with the first swatch colour when [onCreateWithColor] is given.
 */
@Composable
fun GlassPickerList(
    options: List<PickerOption>,
    selected: Set<String>,
    multi: Boolean = false,
    title: String? = null,
    searchable: Boolean = true,
    onSelect: (PickerOption) -> Unit,
    onAdd: ((String) -> Unit)? = null,
    onRename: ((PickerOption, String) -> Unit)? = null,
    onRecolor: ((PickerOption, Color) -> Unit)? = null,
    onDelete: ((PickerOption) -> Unit)? = null,
    onReorder: ((List<String>) -> Unit)? = null,
    onCreateWithColor: ((String, Color) -> Unit)? = null,
) {
    var query by remember { mutableStateOf("") }
    // Holds the id of the one row whose editor is open, or null; opening another row's editor
    // replaces it.
    var editing by remember { mutableStateOf<String?>(null) }
    // A local copy of the picks lets a tap show its check at once; because it is keyed on
    // selected, it is reseeded whenever the caller passes a different set.
    var picks by remember(selected) { mutableStateOf(selected) }
    // Any one edit callback adds the edit button to every row.
    val editable = onRename != null || onRecolor != null || onDelete != null || onReorder != null
    // Each swatch's second value is ORed with an opaque alpha byte, so an RGB value like 0x3366CC
    // becomes the fully opaque colour 0xFF3366CC.
    val swatches = StatusPalette.swatches.map { Color(it.second or 0xFF000000) }
    Column(Modifier.fillMaxWidth()) {
        if (searchable) PickerSearch(query, { query = it }, title)
        val shown = filterOptions(options, query)
        shown.forEach { option ->
            OptionRow(
                option, option.id in picks, showAvatars = false,
                trailing = if (editable) { {
                    Spacer(Modifier.width(8.dp))
                    // A 28 dp circular target; tapping it on the row already being edited closes
                    // the editor, and on any other row moves the editor there.
                    Box(
                        Modifier.size(28.dp).clip(CircleShape)
                            .tap(onClick = { editing = if (editing == option.id) null else option.id })
                            .semanticsLabel("Edit ${option.label}"),
                        contentAlignment = Alignment.Center,
                    ) { IconView(Icon.edit, 13.dp, Modifier, Palette.secondary) }
                } } else null,
            ) {
                Haptic.selection()
                // Multi toggles the id and single replaces the set: with picks {a}, tapping b
                // gives {a, b} or {b}, and tapping a again in multi gives the empty set.
                picks = if (multi) { if (option.id in picks) picks - option.id else picks + option.id } else setOf(option.id)
                // The callback runs after the local set is updated, and a later change to the
                // caller's selected replaces that set.
                onSelect(option)
            }
            // The editor is drawn directly under its row inside the same list; its close callback
            // clears editing.
            if (editing == option.id) OptionEditor(option, options, swatches, onRename, onRecolor, onDelete, onReorder) { editing = null }
        }
        // The same Create rule as PickerBody applies: a non-empty trimmed query with no
        // case-insensitive label match among all options.
        val typed = query.trim()
        if ((onAdd != null || onCreateWithColor != null) && typed.isNotEmpty() &&
            options.none { it.label.equals(typed, ignoreCase = true) }
        ) {
            // onCreateWithColor takes precedence and receives the first swatch; otherwise onAdd
            // gets the name. In both cases the query is cleared.
            PanelMenuRow("Create \"$typed\"", Icon.plus, modifier = Modifier.tap(onClick = {
                if (onCreateWithColor != null) onCreateWithColor(typed, swatches.first()) else onAdd?.invoke(typed)
                query = ""
            }))
        } else if (shown.isEmpty()) {
            Text("No matches", style = Type.secondary, modifier = Modifier.fillMaxWidth().padding(14.dp))
        }
    }
}

/** The inline editor under an option: its name, the colour swatches, move up/down and delete. */
@Composable
private fun OptionEditor(
    option: PickerOption,
    options: List<PickerOption>,
    swatches: List<Color>,
    onRename: ((PickerOption, String) -> Unit)?,
    onRecolor: ((PickerOption, Color) -> Unit)?,
    onDelete: ((PickerOption) -> Unit)?,
    onReorder: ((List<String>) -> Unit)?,
    close: () -> Unit,
) {
    // Keyed on the option id, so the draft name resets to the label when the editor moves to
    // another option, yet survives recompositions while typing.
    var name by remember(option.id) { mutableStateOf(option.label) }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .background(Palette.field, ContinuousShape(14.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (onRename != null) {
            // On submit, the trimmed name is sent only if it is non-empty and differs from the
            // label. The editor closes in every case, so submitting a blank or unchanged name just
            // closes it.
            PlainField(name, { name = it }, "Name", Modifier.fillMaxWidth(), singleLine = true, onSubmit = {
                val trimmed = name.trim()
                if (trimmed.isNotEmpty() && trimmed != option.label) onRename(option, trimmed)
                close()
            })
        }
        if (onRecolor != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each swatch tap recolours at once and leaves the editor open, so colours can be
                // tried in turn.
                swatches.forEach { c ->
                    Box(Modifier.size(22.dp).clip(CircleShape).background(c).tap(onClick = { onRecolor(option, c) }))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onReorder != null) {
                // Positions come from the full options list, not the filtered view, so a move acts
                // on the real order even while a search is active.
                val ids = options.map { it.id }
                val at = ids.indexOf(option.id)
                fun move(to: Int) {
                    // Guards both ends and a vanished option: moving the first item up asks for
                    // index -1 and does nothing, as does moving an option no longer found.
                    if (at < 0 || to !in ids.indices) return
                    // Removing and then inserting moves one item: with [a, b, c] and b at 1, up
                    // gives [b, a, c] and down gives [a, c, b]. The whole new id order goes to
                    // onReorder.
                    onReorder(ids.toMutableList().apply { add(to, removeAt(at)) })
                }
                Box(Modifier.tap(onClick = { move(at - 1) }).semanticsLabel("Move up")) { IconView(Icon.chevronUp, 16.dp, Modifier, Palette.ink) }
                Box(Modifier.tap(onClick = { move(at + 1) }).semanticsLabel("Move down")) { IconView(Icon.chevronDown, 16.dp, Modifier, Palette.ink) }
            }
            // The weighted spacer pushes the delete button to the far end of the row.
            Spacer(Modifier.weight(1f))
            if (onDelete != null) {
                // Delete fires at once, with no confirmation step, and then closes the editor.
                Box(Modifier.tap(onClick = { onDelete(option); close() }).semanticsLabel("Delete")) {
                    IconView(Icon.trash, 16.dp, Modifier, Palette.danger)
                }
            }
        }
    }
}

/**
 * A picker opened in an anchored panel, with a [header] above and a [footer] under the options.
 * A single-choice picker commits a pick at once (through [onSelect] and [onValueChange]) and
 * closes; with [multi] the picks are staged until Done ([onConfirm]) or Cancel ([onCancel],
 * given the selection as it was). [searchable] null shows the search row once there are eight
 * options or more; [onSearch] hears the query.
 */
@Composable
fun PopupPicker(
    expanded: Boolean,
    onDismissRequest: () -> Unit,
    options: List<PickerOption>,
    selection: Set<String>,
    multi: Boolean = false,
    title: String = "",
    searchable: Boolean? = null,
    placement: PanelPlacement = PanelPlacement.Cover,
    onValueChange: (Set<String>) -> Unit = {},
    onSearch: (String) -> Unit = {},
    onSelect: (PickerOption, Boolean) -> Unit = { _, _ -> },
    header: @Composable () -> Unit = {},
    onCancel: (Set<String>) -> Unit = {},
    onConfirm: (Set<String>) -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    // This holder lets the pick handlers set the open state to false; it is overwritten with
    // expanded on every recomposition, so the caller's flag stays in charge.
    val open = remember { mutableStateOf(expanded) }
    open.value = expanded
    // The committed choice, reseeded whenever the caller passes a different selection.
    val chosen = remember(selection) { mutableStateOf(selection) }
    val query = remember { mutableStateOf("") }
    // Set when the user types in the search field; pickSingle clears it.
    val focus = remember { mutableStateOf(false) }
    // The staged multi picks are keyed on both selection and expanded, so each opening or closing
    // starts them again from the caller's selection.
    val pending = remember(selection, expanded) { mutableStateOf(selection) }
    // Tapping outside counts as Cancel: onCancel gets the selection as passed in, then
    // onDismissRequest runs.
    AnchoredPanel(expanded, { onCancel(selection); onDismissRequest() }, width = PanelStyle.width, placement = placement) {
        // The trailing lambda is afterPick: it asks the caller to close only when open has been
        // set to false, which pickSingle and the Cancel and Done buttons do.
        PickerPanel(
            options, multi, title, searchable ?: (options.size >= 8),
            onValueChange, onSearch, onSelect, header, onCancel, onConfirm, footer,
            open, chosen, query, focus, pending, selection,
        ) { if (!open.value) onDismissRequest() }
    }
}

/**
 * The same picker laid out in place: a field showing the current pick (or [title]) that unfolds
 * into the option list; [initial] starts it unfolded.
 */
@Composable
fun PickerField(
    options: List<PickerOption>,
    selection: Set<String>,
    multi: Boolean = false,
    title: String = "",
    initial: Boolean = false,
    onValueChange: (Set<String>) -> Unit = {},
    onSearch: (String) -> Unit = {},
    onSelect: (PickerOption, Boolean) -> Unit = { _, _ -> },
    header: @Composable () -> Unit = {},
    onCancel: (Set<String>) -> Unit = {},
    onConfirm: (Set<String>) -> Unit = {},
    footer: @Composable () -> Unit = {},
) {
    // Unlike in PopupPicker, the fold state is owned here: it starts from initial, and the caller
    // never sets it again.
    val open = remember { mutableStateOf(initial) }
    val chosen = remember(selection) { mutableStateOf(selection) }
    val query = remember { mutableStateOf("") }
    val focus = remember { mutableStateOf(false) }
    // Keyed on selection alone, so staged multi picks survive folding and unfolding the field
    // until the caller's selection changes.
    val pending = remember(selection) { mutableStateOf(selection) }
    Column(Modifier.fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.field)) {
        // Joins the labels of the committed ids in the options' own order: with options [a "Red",
        // b "Blue"] and chosen {b, a}, the field reads "Red, Blue"; ids that match no option are
        // dropped.
        val summary = options.filter { it.id in chosen.value }.joinToString(", ") { it.label }
        Row(
            Modifier.fillMaxWidth().height(46.dp).tap(onClick = { open.value = !open.value }).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With nothing chosen, the title shows in the secondary colour as a placeholder.
            Text(
                summary.ifEmpty { title },
                style = Type.sans(15.sp, color = if (summary.isEmpty()) Palette.secondary else Palette.ink),
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            IconView(if (open.value) Icon.chevronUp else Icon.chevronDown, 14.dp, Modifier, Palette.secondary)
        }
        // The list is composed only while unfolded, so its scroll position is not kept across
        // folds.
        if (open.value) {
            PanelDivider()
            // Search shows by option count alone, at eight or more; afterPick is empty because
            // folding already happens through the open holder.
            PickerPanel(
                options, multi, title, options.size >= 8,
                onValueChange, onSearch, onSelect, header, onCancel, onConfirm, footer,
                open, chosen, query, focus, pending, selection,
            ) {}
        }
    }
}

/**
 * The shared body of PopupPicker and PickerField: header, optional search, the filtered rows,
 * footer and, for multi, Cancel and Done. It works only on the holders it is given. Single picks
 * commit to chosen, multi taps stage into pending, and Done copies pending into chosen. afterPick
 * runs after each single pick and after each Cancel or Done.
 */
@Composable
private fun ColumnScope.PickerPanel(
    options: List<PickerOption>,
    multi: Boolean,
    title: String,
    searchable: Boolean,
    onValueChange: (Set<String>) -> Unit,
    onSearch: (String) -> Unit,
    onSelect: (PickerOption, Boolean) -> Unit,
    header: @Composable () -> Unit,
    onCancel: (Set<String>) -> Unit,
    onConfirm: (Set<String>) -> Unit,
    footer: @Composable () -> Unit,
    open: MutableState<Boolean>,
    chosen: MutableState<Set<String>>,
    query: MutableState<String>,
    focus: MutableState<Boolean>,
    pending: MutableState<Set<String>>,
    original: Set<String>,
    afterPick: () -> Unit,
) {
    header()
    if (searchable) {
        // Each keystroke updates the query, marks focus and forwards the text to onSearch; an
        // empty title falls back to the plain placeholder.
        PickerSearch(query.value, { query.value = it; focus.value = true; onSearch(it) }, title.ifEmpty { null })
    }
    // Multi rows show the staged picks and single rows the committed ones, so unconfirmed toggles
    // are visible before Done.
    val marked = if (multi) pending.value else chosen.value
    Column(Modifier.heightIn(max = LocalPanelMaxHeight.current).verticalScroll(rememberScrollState()).padding(vertical = 6.dp)) {
        filterOptions(options, query.value).forEach { option ->
            OptionRow(option, option.id in marked, showAvatars = false) {
                // The option handlers' lambda classes take the composable slots as the functions
                // they compile to (of the composer and its flags).
                val headerFn = header as Function2<*, *, *>
                val footerFn = footer as Function2<*, *, *>
                // A handler object is built from the option, the callbacks and every shared
                // holder, then invoked at once; the multi path leaves the picker open.
                if (multi) {
                    PickerMultiToggle(option, onSelect, headerFn, onValueChange, open, chosen, footerFn, query, focus, pending)()
                } else {
                    PickerSinglePick(option, onSelect, headerFn, onValueChange, open, chosen, footerFn, query, focus, pending)()
                    // Runs after the single-pick handler, once its state changes are made.
                    afterPick()
                }
            }
        }
    }
    // The footer sits below the scrolling area, so it stays in view on long lists.
    footer()
    if (multi) {
        PanelDivider()
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel restores the staged picks to the original selection, folds, and reports that
            // original through onCancel.
            Box(
                Modifier.weight(1f).height(38.dp).clip(capsule).background(Palette.oat).tap(onClick = {
                    pending.value = original; open.value = false; onCancel(original); afterPick()
                }),
                contentAlignment = Alignment.Center,
            ) { Text("Cancel", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink)) }
            // Done commits the staged picks, folds, then calls onValueChange and onConfirm with
            // the same set, in that order.
            Box(
                Modifier.weight(1f).height(38.dp).clip(capsule).background(Palette.ink).tap(onClick = {
                    chosen.value = pending.value; open.value = false
                    onValueChange(pending.value); onConfirm(pending.value); afterPick()
                }),
                contentAlignment = Alignment.Center,
            ) { Text("Done", style = Type.sans(14.sp, FontWeight.SemiBold, Palette.onInk)) }
        }
    }
}

/**
 * The picker's option handlers and restart entries, which the picker's compiled lambda classes
 * ([PopupPickerRestart] and its siblings) call.
 */
@Suppress("UNCHECKED_CAST", "FunctionName")
object PickerKt {
    /** A single-choice pick: commit [option], clear the search and fold the picker. */
    @JvmStatic
    fun pickSingle(
        option: PickerOption,
        onSelect: Function2<*, *, *>,
        header: Any?,
        onValueChange: Function1<*, *>,
        expandedState: MutableState<*>,
        selectionState: MutableState<*>,
        footer: Any?,
        queryState: MutableState<*>,
        focusState: MutableState<*>,
        pendingState: MutableState<*>,
    ) {
        // The state holders are cast back to their types and written before any callback runs: the
        // committed and staged sets both become just this id, the query and focus clear, and the
        // picker folds.
        val picked = setOf(option.id)
        (selectionState as MutableState<Set<String>>).value = picked
        (pendingState as MutableState<Set<String>>).value = picked
        (queryState as MutableState<String>).value = ""
        (focusState as MutableState<Boolean>).value = false
        (expandedState as MutableState<Boolean>).value = false
        // onSelect always gets true here, since a single pick never unselects; onValueChange gets
        // the one-element set.
        Haptic.selection()
        (onSelect as (PickerOption, Boolean) -> Unit)(option, true)
        (onValueChange as (Set<String>) -> Unit)(picked)
    }

    /** A multi-choice toggle: stage [option] in or out of the pending picks; Done commits them. */
    @JvmStatic
    fun toggleMulti(
        option: PickerOption,
        onSelect: Function2<*, *, *>,
        header: Any?,
        onValueChange: Function1<*, *>,
        expandedState: MutableState<*>,
        selectionState: MutableState<*>,
        footer: Any?,
        queryState: MutableState<*>,
        focusState: MutableState<*>,
        pendingState: MutableState<*>,
    ) {
        val pending = pendingState as MutableState<Set<String>>
        // on is true when the option is not yet staged: with pending {a}, toggling b gives {a, b}
        // with on true, and toggling a gives {b} with on false.
        val on = option.id !in pending.value
        pending.value = if (on) pending.value + option.id else pending.value - option.id
        // onSelect hears the new staged state; onValueChange is not called until Done.
        Haptic.selection()
        (onSelect as (PickerOption, Boolean) -> Unit)(option, on)
    }

    /** Recomposes a [PickerField] with the arguments its restart lambda captured. */
    @JvmStatic
    fun restartPickerField(
        options: List<*>,
        selection: Set<*>,
        enabled: Boolean,
        title: String,
        initial: Boolean,
        onValueChange: Function1<*, *>,
        onSearch: Function1<*, *>,
        onSelect: Function2<*, *, *>,
        header: Function2<*, *, *>,
        onCancel: Function1<*, *>,
        onConfirm: Function1<*, *>,
        footer: Function2<*, *, *>,
        changed: Int,
        changed1: Int,
        defaults: Int,
        composer: Composer,
        flags: Int,
    ) = runComposable(composer) {
        // Arguments go by position, so enabled fills PickerField's multi parameter. changed,
        // changed1, defaults and flags are not passed on, and runComposable calls the content with
        // flag 1.
        PickerField(
            options as List<PickerOption>, selection as Set<String>, enabled, title, initial,
            onValueChange as (Set<String>) -> Unit, onSearch as (String) -> Unit,
            onSelect as (PickerOption, Boolean) -> Unit, header as @Composable () -> Unit,
            onCancel as (Set<String>) -> Unit, onConfirm as (Set<String>) -> Unit,
            footer as @Composable () -> Unit,
        )
    }

    /** Recomposes a [PopupPicker] with the arguments its restart lambda captured. */
    @JvmStatic
    fun restartPopupPicker(
        expanded: Boolean,
        onDismissRequest: Function0<*>,
        options: List<*>,
        selection: Set<*>,
        enabled: Boolean,
        title: String,
        initial: Boolean?,
        placement: PanelPlacement,
        onValueChange: Function1<*, *>,
        onSearch: Function1<*, *>,
        onSelect: Function2<*, *, *>,
        header: Function2<*, *, *>,
        onCancel: Function1<*, *>,
        onConfirm: Function1<*, *>,
        footer: Function2<*, *, *>,
        changed: Int,
        changed1: Int,
        defaults: Int,
        composer: Composer,
        flags: Int,
    ) = runComposable(composer) {
        // By position, enabled fills PopupPicker's multi and initial fills its searchable; as with
        // PickerField, the change and default masks are not forwarded.
        PopupPicker(
            expanded, onDismissRequest as () -> Unit, options as List<PickerOption>, selection as Set<String>,
            enabled, title, initial, placement,
            onValueChange as (Set<String>) -> Unit, onSearch as (String) -> Unit,
            onSelect as (PickerOption, Boolean) -> Unit, header as @Composable () -> Unit,
            onCancel as (Set<String>) -> Unit, onConfirm as (Set<String>) -> Unit,
            footer as @Composable () -> Unit,
        )
    }
}

/**
 * Runs [content] in [composer], as a restart lambda does: a composable lambda compiles to a
 * function of the composer and its change flags, and 1 forces it to recompose.
 */
@Suppress("UNCHECKED_CAST")
internal fun runComposable(composer: Composer, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit)(composer, 1)
}
