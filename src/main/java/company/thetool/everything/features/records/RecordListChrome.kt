/*
 * Draws the record list's chrome around one shared RecordListStore: the saved-views menu and
 * pinned view tabs, the active filter chips, the status bucket cards, the status board and the
 * bulk-edit sheet. Each composable reads the store's query, views, statuses, counts and rows while
 * composing. Taps write back either by calling store.apply with a view or by building a new query
 * through removing or toggle and assigning it to store.query. Open menus and sheet inputs keep
 * their flags in remembered local state rather than in the store.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.AnchoredPanel
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenuSection
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** The saved views: a round button whose menu lists the views; a pick applies it to the list. */
@Composable
internal fun SavedViewsMenu(store: RecordListStore) {
    // The open flag is local to this menu. Each pick closes the panel first and then applies the
    // view.
    val open = remember { mutableStateOf(false) }
    Box {
        // The button is drawn active whenever store.activeViewId is non-null, meaning a saved view
        // is applied.
        RecordRoundButton(Icon.bookmark, "Saved views", store.activeViewId != null) { open.value = true }
        AnchoredPanel(expanded = open.value, onDismiss = { open.value = false }, width = 260.dp) {
            GlassMenuSection("Views")
            // This row stands for no saved view. It is checked only while activeViewId is null,
            // and a tap passes null to store.apply.
            MenuRow(title = "All ${store.entity.pluralNoun}", checked = store.activeViewId == null, onClick = {
                open.value = false
                store.apply(null)
            })
            store.views.forEach { view ->
                MenuRow(title = view.name, checked = view.id == store.activeViewId, onClick = {
                    open.value = false
                    store.apply(view)
                })
            }
        }
    }
}

/** The active filters as chips under the header; a chip's cross drops that filter. */
@Composable
internal fun FilterChips(store: RecordListStore) {
    val filters = store.query.filters
    // With no filters the whole row is skipped, including its padding.
    if (filters.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        filters.forEach { filter ->
            Row(
                Modifier.clip(ContinuousShape(14.dp)).background(Palette.oat).padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip title is built from the filter and its catalog field, which is looked
                // up by the filter's field key.
                Text(RecordFilterOps.chipTitle(filter, store.filterField(filter.field)), style = Type.chip, maxLines = 1)
                // The query's removal is keyed by field, so the cross drops that field's filter
                // whatever its values.
                IconView(Icon.close, 12.dp, tint = Palette.secondary, modifier = Modifier.tap { store.query = store.query.removing(filter.field) })
            }
        }
    }
}

/** The status buckets with their counts; a tap narrows the list to that status (again: widens it). */
@Composable
internal fun BucketCards(store: RecordListStore) {
    // Nothing is drawn until the store holds counts.
    val counts = store.counts ?: return
    // These are the values of the status filter. A card counts as on when its status value is
    // among them.
    val picked = store.query.filterValues("status")
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        store.statuses.forEach { status ->
            val on = status.value in picked
            // A tap toggles this status value in the query's status filter. The lambda turns each
            // value into its option label, falling back to the raw value, for the chip's display
            // text.
            Column(
                Modifier.clip(ContinuousShape(14.dp)).background(if (on) Palette.ink.copy(alpha = 0.08f) else Palette.oat)
                    .tap { store.query = store.query.toggle("status", status.value) { v -> store.statusOption(v)?.label ?: v } }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(RecordColors.dot(status.color), CircleShape))
                    Text(status.label, style = Type.chip, maxLines = 1)
                }
                // A status with no entry in counts shows 0.
                Text(RecordFormat.count(counts[status.value] ?: 0), style = Type.sans(18.sp, FontWeight.SemiBold, Palette.ink))
            }
        }
    }
}

/** The board: one column a status, each with its loaded rows as cards; a card's menu moves it. */
@Composable
internal fun RecordBoard(store: RecordListStore) {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The columns follow store.statuses. A loaded row goes to the column whose option
        // statusOption returns for its "status" text, so a row whose status resolves to no listed
        // option appears in no column.
        store.statuses.forEach { status ->
            val rows = store.rows.filter { store.statusOption(it.text("status")) == status }
            Column(Modifier.width(260.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).background(RecordColors.dot(status.color), CircleShape))
                    Text(status.label, style = Type.chip, maxLines = 1)
                    // The counts are the unfiltered ones: a column the status filter leaves out holds none,
                    // and with a search typed a column counts its own cards.
                    val chip = store.query.filters.firstOrNull { it.field == "status" }
                    // The column is out when the status filter excludes it. With operator
                    // "is_none_of" and values [won], the won column gives true == true, so it is
                    // out. With "is" and values [won], the lost column gives false == false, so it
                    // is out, while won gives true == false and stays in.
                    val out = chip != null && (status.value in chip.values) == (chip.operator == "is_none_of")
                    // While a search is typed the store's counts are ignored, so the column falls
                    // back to the number of its loaded cards.
                    val counts = store.counts.takeIf { store.query.search.isBlank() }
                    // The shown number is 0 when the column is out. Otherwise it is the store's
                    // count for the status, or the column's card count when counts are ignored or
                    // lack an entry.
                    Text("${if (out) 0 else counts?.get(status.value) ?: rows.size}", style = Type.caption)
                }
                // Each card's menu flag is remembered under its row id.
                rows.forEach { row ->
                    val menu = remember(row.id) { mutableStateOf(false) }
                    Box {
                        // A long press opens the move menu and a tap opens the record, both
                        // through helper lambdas.
                        Column(
                            Modifier.fillMaxWidth().clip(ContinuousShape(14.dp)).background(Palette.oat)
                                .tap(onLongClick = openMenu(menu), onClick = openRecord(nav, store, row))
                                .padding(12.dp),
                        ) {
                            Text(row.text("name") ?: "Unnamed", style = Type.body, maxLines = 1)
                            // People show the person subtitle and other entities show the "domain"
                            // text. A null value hides the second line.
                            val sub = if (store.entity == RecordEntity.Person) RecordFormat.personSubtitle(row) else row.text("domain")
                            if (sub != null) Text(sub, style = Type.caption, maxLines = 1)
                        }
                        // The panel sits inside the card's Box, so it anchors to that card.
                        AnchoredPanel(expanded = menu.value, onDismiss = closeMenu(menu), width = 240.dp) {
                            // The menu gets the column's current status and the board's coroutine
                            // scope to run the move.
                            MoveMenuContent(store, status, scope, row, menu)
                        }
                    }
                }
            }
        }
    }
}

/** The pinned saved views as tabs above the list; the active one is marked, a tap applies it. */
@Composable
internal fun PinnedViewsBar(store: RecordListStore) {
    // Tabs follow the order of pinnedIds. Ids with no matching loaded view are dropped.
    val pinned = store.pinnedIds.mapNotNull { id -> store.views.firstOrNull { it.id == id } }
    if (pinned.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter).padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        (listOf<RecordSavedView?>(null) + pinned).forEach { view ->
            val on = store.activeViewId == view?.id
            // The leading null entry is the "All" tab. It is on while no view is active, and a tap
            // passes null to store.apply.
            Text(
                view?.name ?: "All",
                style = Type.chip,
                maxLines = 1,
                modifier = Modifier.clip(ContinuousShape(14.dp)).background(if (on) Palette.ink.copy(alpha = 0.1f) else Palette.oat)
                    .tap { store.apply(view) }.padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
    }
}

/** The picked option in the bulk-edit value field: the first commit's dot and label (RecordOptionDotLabel). */
@Composable
internal fun RowScope.RecordBulkEditOptionLabel(option: RecordOption?) = RecordOptionDotLabel(option)(this)

/** An option as a row of the kit's picker, keyed by its stored value. */
internal fun RecordOption.pickerOption(): PickerOption = PickerOption(id = value, label = label)

/** Edits one field across the selected rows. */
@Composable
internal fun RecordBulkEditSheet(store: RecordListStore, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // People and other entities get different editable field keys, with status and notes common to
    // both. The list is rebuilt only when the entity changes.
    val fields = remember(store.entity) {
        if (store.entity == RecordEntity.Person) listOf(
            Triple("status", "Status", "Status"), Triple("persona", "Persona", "Persona"),
            Triple("job_title", "Job title", "Job title"), Triple("location", "Location", "Location"), Triple("notes", "Notes", "Notes"),
        ) else listOf(
            Triple("status", "Status", "Status"), Triple("industry", "Industry", "Industry"),
            Triple("headquarters", "Headquarters", "Headquarters"), Triple("notes", "Notes", "Notes"),
        )
    }
    // The sheet starts on the "status" field.
    val field = remember { mutableStateOf("status") }
    // The value, both pickers' open flags and the saving flag are local to the sheet. They are
    // handed as MutableState to RecordBulkEditBody, which reads and writes them.
    val value = remember { mutableStateOf("") }
    val fieldOpen = remember { mutableStateOf(false) }
    val valueOpen = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The title counts the selected rows with the entity's noun via countNoun.
            SheetTitle("Edit ${countNoun(store.selected.size, store.entity)}")
            RecordBulkEditBody(store, scope, fields, field, value, fieldOpen, valueOpen, saving, onDismiss)
        }
    }
}
