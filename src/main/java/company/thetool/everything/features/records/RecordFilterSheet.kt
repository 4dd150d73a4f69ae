package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuRow
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetTitle
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * The list's filter sheet: the active filters and every field that can be filtered; a tapped row
 * opens that field's editor, whose Apply sets the chip on the store's query.
 */
@Composable
internal fun RecordFilterSheet(store: RecordListStore, onDismiss: () -> Unit) {
    val editing = remember { mutableStateOf<String?>(null) }
    // The workspace's filter fields (the static ones until they come, or when they can't be had).
    LaunchedEffect(store) { store.reloadFilterCatalog() }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            val field = editing.value?.let { store.filterField(it) }
            if (field == null) {
                SheetTitle("Filters")
                if (store.query.filters.isNotEmpty()) with(RecordFilterSheetFilterRows(store, editing)) { Content() }
                with(RecordFilterSheetFieldRows(store.filterFields, store, editing)) { Content() }
            } else {
                RecordFilterValueEditor(store, field, onDone = { editing.value = null })
            }
        }
    }
}

/** One row of the filter sheet: the field (or chip) title, its current value, and a chevron. */
@Composable
internal fun FilterRow(title: String, value: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tap(pressScale = 1f, onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = Type.sans(16.sp, color = Palette.ink), maxLines = 1)
        if (value != null) Text(value, style = Type.sans(15.sp, color = Palette.secondary), maxLines = 1)
        IconView(Icon.chevronRight, 14.dp, tint = Palette.secondary)
    }
}

internal fun setRecordFilterSheetEditing(editing: MutableState<String?>, key: String?) { editing.value = key }

internal fun recordFilterEditorSearch(search: MutableState<String>): String = search.value
internal fun setRecordFilterEditorSearch(search: MutableState<String>, value: String) { search.value = value }

/** Adds the typed text as a value (lower-cased for fields that store it so), then clears the box. */
internal fun addTypedRecordFilter(
    field: RecordFilterField,
    labels: Map<String, String>,
    search: MutableState<String>,
    selected: MutableState<List<String>>,
) {
    val typed = search.value.trim().let { if (field.lowercase) it.lowercase() else it }
    if (typed.isEmpty()) return
    // A typed label of a known option picks that option's value.
    val value = labels.entries.firstOrNull { it.value.equals(typed, ignoreCase = true) }?.key ?: typed
    if (value !in selected.value) selected.value = selected.value + value
    search.value = ""
}

/** The values of one field: its options to tick, a box for typed values, Apply and Remove. */
@Composable
private fun RecordFilterValueEditor(store: RecordListStore, field: RecordFilterField, onDone: () -> Unit) {
    val chip = store.query.filters.firstOrNull { it.field == field.key }
    // A field with a company resolver ticks the workspace's companies.
    var options by remember(field) { mutableStateOf(field.options) }
    LaunchedEffect(field) {
        if (field.resolver == "company") options = RecordsService.searchCompanies("").map { RecordFilterField.Choice(it.id, it.text("name") ?: it.id, avatarUrl = it.text("logo_url")) }
        // A field with a source ticks the options of that kind the store has loaded.
        val kind = when (field.source) { "record_status" -> RecordOptionKind.Status; "persona" -> RecordOptionKind.Persona; "department" -> RecordOptionKind.Department; else -> null }
        if (kind != null && field.options.isEmpty()) options = store.options(kind).map { RecordFilterField.Choice(it.value, it.label) }
    }
    val labels = remember(options) { options.associate { it.value to it.label } }
    val search = remember(field) { mutableStateOf("") }
    val selected = remember(field) { mutableStateOf(chip?.values.orEmpty()) }
    val operator = chip?.operator ?: RecordFilterOps.defaultOp(field.type)
    SheetTitle(field.fullLabel)
    if (options.isEmpty() || field.freeform) RecordFilterEditorContent(field, labels, search, selected).Content()
    // Known options first, then typed values that are not among them.
    val rows = options.map { it.value } + selected.value.filter { it !in labels }
    rows.forEach { v ->
        MenuRow(title = labels[v] ?: v, checked = v in selected.value, onClick = {
            selected.value = if (v in selected.value) selected.value - v else selected.value + v
        })
    }
    RecordPrimaryButton(label = "Apply", onClick = {
        val values = selected.value
        store.query = if (values.isEmpty()) store.query.removing(field.key) else store.query.setting(
            RecordFilter(field.key, values.joinToString(","), operator, RecordFilterOps.multiDisplay(values.map { labels[it] ?: it })),
        )
        onDone()
    })
    if (chip != null) {
        Text(
            "Remove filter",
            style = Type.sans(16.sp, color = Palette.danger),
            modifier = Modifier.fillMaxWidth().tap(pressScale = 1f) {
                store.query = store.query.removing(field.key)
                onDone()
            }.padding(horizontal = 16.dp, vertical = 13.dp),
        )
    }
}
