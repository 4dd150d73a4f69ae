package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Field
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.PrimaryCapsule
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlinx.serialization.json.JsonObject

/**
 * The records sheets' text input: a field-filled box around the kit's [PlainField]. Callers
 * name the change callback [onValueChange], [onChange] or [onValue] and the keyboard
 * [keyboardType] or [keyboard]; the first one given wins. [label] stands in as the placeholder
 * when none is given.
 */
@Composable
fun RecordTextField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    multiline: Boolean = false,
    singleLine: Boolean = !multiline,
    minLines: Int = if (multiline) 3 else 1,
    keyboardType: KeyboardType? = null,
    onDone: (() -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    onValue: ((String) -> Unit)? = null,
    keyboard: KeyboardType? = null,
) {
    val change = onValueChange ?: onChange ?: onValue ?: {}
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .background(Palette.field, ContinuousShape(12.dp))
            .padding(horizontal = 14.dp, vertical = if (singleLine) 11.dp else 12.dp),
        contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
    ) {
        PlainField(
            value, change, placeholder ?: label,
            Modifier.fillMaxWidth(),
            Type.sans(16.sp),
            singleLine = singleLine,
            minLines = minLines,
            maxLines = if (singleLine) 1 else Int.MAX_VALUE,
            keyboardType = keyboardType ?: keyboard ?: KeyboardType.Text,
            onSubmit = onDone,
        )
    }
}

/** A positional form of [RecordTextField]: value, change, placeholder. */
@Composable
fun RecordField(value: String, onChange: (String) -> Unit, placeholder: String?) =
    RecordTextField(value = value, onValueChange = onChange, placeholder = placeholder)

/** The sheets' full-width primary action; callers name its title [label] or [text]. */
@Composable
fun RecordPrimaryButton(
    label: String? = null,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    text: String? = null,
    onClick: () -> Unit,
) {
    PrimaryCapsule(
        label ?: text.orEmpty(),
        loading = !enabled,
        modifier = modifier.fillMaxWidth().padding(top = 8.dp),
        onClick = onClick,
    )
}

/** A labelled block inside a records sheet: a small muted label above its [content]. */
@Composable
fun RecordSheetField(label: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, style = Type.sans(13.sp, FontWeight.Medium, RecordInk.muted))
        content()
    }
}

/** A tappable select field with a trailing chevron; [label] draws what is selected. */
@Composable
fun RecordPickerField(onClick: () -> Unit, modifier: Modifier = Modifier, label: @Composable RowScope.() -> Unit) {
    Field(onClick = onClick, modifier = modifier) {
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            label()
        }
        IconView(Icon.chevronDown, 14.dp)
    }
}

/** A labelled switch row; the whole row (its label too) toggles the switch. */
@Composable
fun RecordToggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onToggle).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Type.sans(15.sp, color = Palette.ink), modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** A small switch with no label. */
@Composable
fun RecordMiniSwitch(checked: Boolean, onChange: (Boolean) -> Unit) {
    Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.height(24.dp))
}

/**
 * Text that turns into an input on tap. [onSave] runs with the trimmed text when the field is
 * submitted, and only when it changed.
 */
@Composable
fun RecordInlineText(
    value: String?,
    placeholder: String,
    textStyle: TextStyle = Type.sans(15.sp, color = Palette.ink),
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    onSave: (String) -> Unit,
) {
    var editing by remember { mutableStateOf(false) }
    var draft by remember(value, editing) { mutableStateOf(value.orEmpty()) }
    if (editing) {
        // Leaving mid-edit (another tab, back) saves the change too, as losing focus does.
        val pending by rememberUpdatedState(draft.trim().takeIf { it != value.orEmpty() })
        val save by rememberUpdatedState(onSave)
        DisposableEffect(Unit) { onDispose { if (editing) pending?.let(save) } }
        PlainField(
            draft, { draft = it }, placeholder, modifier, textStyle,
            singleLine = true,
            keyboardType = keyboardType,
            autoFocus = true,
            onSubmit = {
                editing = false
                val v = draft.trim()
                if (v != value.orEmpty()) onSave(v)
            },
            onFocusChange = { focused ->
                if (!focused && editing) {
                    editing = false
                    val v = draft.trim()
                    if (v != value.orEmpty()) onSave(v)
                }
            },
        )
    } else {
        Text(
            value?.takeIf { it.isNotBlank() } ?: placeholder,
            style = if (value.isNullOrBlank()) textStyle.copy(color = RecordInk.muted) else textStyle,
            modifier = modifier.tap { editing = true },
        )
    }
}

/**
 * A search-as-you-type list of records (companies as a rule): a search field, an optional
 * "none" row that picks null, then the hits (or [recents] while the term is empty). Callers
 * spell the pieces differently; the first name given wins.
 */
@Composable
fun RecordSearchPicker(
    search: suspend (String) -> List<JsonObject>,
    selectedId: String? = null,
    placeholder: String? = null,
    noneLabel: String? = null,
    recents: List<JsonObject> = emptyList(),
    onSelect: ((JsonObject?) -> Unit)? = null,
    searchPlaceholder: String? = null,
    clearText: String? = null,
    emptyText: String? = null,
    selectedItems: List<JsonObject>? = null,
    onPick: ((JsonObject?) -> Unit)? = null,
    onPicked: ((JsonObject?) -> Unit)? = null,
) {
    val pick = onSelect ?: onPick ?: onPicked ?: {}
    val none = noneLabel ?: clearText ?: emptyText
    var term by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    LaunchedEffect(term) { hits = runCatching { search(term) }.getOrDefault(emptyList()) }
    val shown = (if (term.isBlank()) (selectedItems ?: recents) + hits else hits).distinctBy { it.id }
    Column(Modifier.padding(8.dp).width(280.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        RecordTextField(term, { term = it }, placeholder ?: searchPlaceholder ?: "Search...")
        if (none != null) PickerRow(none, selected = selectedId == null) { pick(null) }
        for (hit in shown) PickerRow(hit.text("name") ?: hit.text("full_name") ?: "Untitled", selected = hit.id == selectedId) { pick(hit) }
    }
}

@Composable
private fun PickerRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(ContinuousShape(10.dp)).tap(onClick = onClick).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = Type.sans(15.sp, color = Palette.ink), modifier = Modifier.weight(1f), maxLines = 1)
        if (selected) IconView(Icon.check, 14.dp)
    }
}

/** A round icon button; [active] fills it with the ink colour. */
@Composable
fun RecordRoundButton(icon: Icon, contentDescription: String, active: Boolean = false, onClick: () -> Unit) {
    Box(
        Modifier.size(40.dp).clip(ContinuousShape(20.dp))
            .background(if (active) Palette.ink else Palette.field)
            .tap(onClick = onClick).semanticsLabel(contentDescription),
        contentAlignment = Alignment.Center,
    ) {
        IconView(icon, 18.dp, tint = if (active) Palette.paper else Palette.ink)
    }
}

/** A yes/no dialog. */
@Composable
fun RecordConfirm(
    title: String,
    confirmText: String = "OK",
    cancelText: String = "Cancel",
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        confirmButton = { TextButton(onClick = { onDismiss(); onConfirm() }) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelText) } },
    )
}

/** A label on the left and its [value] content on the right, as in the company overview. */
@Composable
fun RecordInfoRow(label: String, value: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = Type.sans(14.sp, color = RecordInk.muted), modifier = Modifier.width(110.dp))
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) { value() }
    }
}
