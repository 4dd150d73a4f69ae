package company.thetool.everything.features.contracts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.data.Db
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Loader2
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.SearchField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The contracts' small shared pieces: confirm dialogs, form fields, buttons, chips and cards.

/** A pending confirmation: [action] runs once the user taps [confirmLabel]. */
class CConfirm(
    val title: String,
    val message: String,
    val confirmLabel: String = "Confirm",
    val destructive: Boolean = true,
    val action: () -> Unit,
)

/** Shows [confirm] as a dialog while it is set; either answer calls [onDismiss]. */
@Composable
fun CConfirmHost(confirm: CConfirm?, onDismiss: () -> Unit) {
    val c = confirm ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(c.title, style = Type.sheetTitle) },
        text = { Text(c.message, style = Type.body) },
        confirmButton = {
            TextButton(onClick = { onDismiss(); c.action() }) {
                Text(c.confirmLabel, style = Type.chip.copy(color = if (c.destructive) Palette.danger else Palette.ink))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel", style = Type.chip) } },
    )
}

/** A small secondary-ink label above a field. */
@Composable
fun CLabel(text: String, modifier: Modifier = Modifier) {
    Text(text, modifier, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
}

/**
 * A field on a field-coloured well. [label] stands in for a missing [placeholder]; [keyboard] is
 * another spelling of [keyboardType] (the first one given wins).
 */
@Composable
fun CWellField(
    placeholder: String = "",
    value: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    label: String? = null,
    keyboard: KeyboardType? = null,
    onValueChange: (String) -> Unit,
) {
    val multi = minLines > 1
    val shape = ContinuousShape(14.dp)
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .clip(shape)
            .background(Palette.field)
            .padding(horizontal = 14.dp, vertical = if (multi) 10.dp else 0.dp),
        contentAlignment = if (multi) Alignment.TopStart else Alignment.CenterStart,
    ) {
        PlainField(
            value,
            onValueChange,
            placeholder.ifEmpty { label ?: "" },
            Modifier.fillMaxWidth().then(if (multi) Modifier else Modifier.padding(vertical = 11.dp)),
            Type.sans(15.sp),
            singleLine = !multi,
            minLines = minLines,
            keyboardType = keyboard ?: keyboardType,
        )
    }
}

/** The search box of the contracts' lists and pickers. */
@Composable
fun CSearchField(value: String, onValueChange: (String) -> Unit, placeholder: String = "Search", modifier: Modifier = Modifier) =
    SearchField(value, onValueChange, placeholder, modifier)

/**
 * The ink primary button. [loading] and [busy] show a spinner and stop taps; [disabled] (or
 * [enabled] false) dims it and stops taps.
 */
@Composable
fun CPrimaryButton(
    label: String,
    icon: Icon? = null,
    loading: Boolean = false,
    busy: Boolean = false,
    disabled: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val spinning = loading || busy
    val active = enabled && !disabled && !spinning
    Row(
        modifier
            .height(40.dp)
            .clip(capsule)
            .background(Palette.offBlack)
            .alpha(if (enabled && !disabled) 1f else 0.5f)
            .tap(active, onClick = { onClick() })
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (spinning) Loader2(Palette.onInk, 15.dp) else if (icon != null) IconView(icon, 15.dp, tint = Palette.onInk)
        Text(label, maxLines = 1, style = Type.sans(14.sp, FontWeight.SemiBold, Palette.onInk))
    }
}

/** A titled card of the detail screens. */
@Composable
fun CCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val shape = ContinuousShape(Metrics.cardRadius)
    Column(
        modifier
            .fillMaxWidth()
            .padding(horizontal = Metrics.gutter)
            .clip(shape)
            .background(Palette.card)
            .border(1.dp, Palette.hairline, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (title != null) Text(title, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink))
        content()
    }
}

/** A record chip: [leading] (an avatar or logo), the [label], and a remove cross when [onRemove] is given. */
@Composable
fun CChip(label: String, onRemove: (() -> Unit)? = null, leading: (@Composable () -> Unit)? = null) {
    Row(
        Modifier
            .height(30.dp)
            .clip(capsule)
            .background(Palette.chipFill)
            .border(1.dp, Palette.chipBorder, capsule)
            .padding(start = if (leading != null) 6.dp else 12.dp, end = if (onRemove != null) 6.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        leading?.invoke()
        Text(label, maxLines = 1, style = Type.chip)
        if (onRemove != null) {
            Box(Modifier.size(20.dp).clip(CircleShape).tap(onClick = onRemove), contentAlignment = Alignment.Center) {
                IconView(Icon.close, 11.dp, tint = Palette.secondary)
            }
        }
    }
}

/** A dashed-looking "+ label" pill that starts adding a [label]. */
@Composable
fun CAddPill(label: String, onClick: () -> Unit) {
    Row(
        Modifier
            .height(30.dp)
            .clip(capsule)
            .border(1.dp, Palette.hairline, capsule)
            .tap(onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        IconView(Icon.plus, 12.dp, tint = Palette.secondary)
        Text(label, maxLines = 1, style = Type.chip.copy(color = Palette.secondary))
    }
}

/** A selectable pill: ink-filled while [selected]. [tint] colours the icon when not selected. */
@Composable
fun CTogglePill(
    label: String,
    icon: Icon? = null,
    tint: Color? = null,
    modifier: Modifier = Modifier,
    selected: Boolean,
    onSelect: () -> Unit,
) {
    val ink = if (selected) Palette.onInk else Palette.ink
    Row(
        modifier
            .height(32.dp)
            .clip(capsule)
            .background(if (selected) Palette.offBlack else Palette.oat)
            .tap(onClick = onSelect)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (icon != null) IconView(icon, 14.dp, tint = if (selected) ink else tint ?: Palette.secondary)
        Text(label, maxLines = 1, style = Type.chip.copy(color = ink))
    }
}

/**
 * A tag chip in the tag's stored [color] ("#RRGGBB"), with a remove cross. [remove] and
 * [onRemove] are two spellings of one callback (the first one given wins).
 */
@Composable
fun CTagChip(name: String, color: String?, remove: (() -> Unit)? = null, onRemove: (() -> Unit)? = null) {
    val tint = cHex(color, Color(0xFF8E8E93))
    val action = remove ?: onRemove
    Row(
        Modifier
            .height(28.dp)
            .clip(capsule)
            .background(tint.copy(alpha = 0.14f))
            .padding(start = 10.dp, end = if (action != null) 4.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(Modifier.size(7.dp).background(tint, CircleShape))
        Text(name, maxLines = 1, style = Type.sans(13.sp, FontWeight.Medium, tint))
        if (action != null) {
            Box(Modifier.size(20.dp).clip(CircleShape).tap(onClick = action), contentAlignment = Alignment.Center) {
                IconView(Icon.close, 10.dp, tint = tint)
            }
        }
    }
}

/**
 * The CC recipients of document [documentId]: each with a remove cross while editable, and an
 * add form (name, email). [editable]/[enabled] and [onCc]/[onChange] are other spellings of one
 * parameter each (the first one given wins).
 */
@Composable
fun CCList(
    documentId: String,
    cc: List<J>,
    editable: Boolean? = null,
    onCc: ((List<J>) -> Unit)? = null,
    enabled: Boolean? = null,
    onChange: ((List<J>) -> Unit)? = null,
) {
    val canEdit = editable ?: enabled ?: true
    val emit = onCc ?: onChange ?: {}
    val scope = rememberCoroutineScope()
    val hidden = remember { mutableStateOf(emptySet<String>()) }
    val adding = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        CLabel("CC")
        cc.filter { it["id"].text !in hidden.value }.forEach { r ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(r["name"].text ?: r["email"].text ?: "", maxLines = 1, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
                    r["email"].text?.let { Text(it, maxLines = 1, style = Type.caption) }
                }
                val id = r["id"].text
                if (canEdit && id != null) {
                    Box(Modifier.size(28.dp).clip(CircleShape).tap {
                        hidden.value = hidden.value + id
                        scope.launch { removeCcRecipient(id, emit, cc, hidden) }
                    }, contentAlignment = Alignment.Center) { IconView(Icon.close, 12.dp, tint = Palette.secondary) }
                }
            }
        }
        if (canEdit) {
            if (adding.value) {
                CWellField("Name", name.value) { name.value = it }
                CWellField("Email", email.value, KeyboardType.Email) { email.value = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OatButton("Cancel") { adding.value = false }
                    Spacer(Modifier.weight(1f))
                    CPrimaryButton(
                        "Add",
                        busy = saving.value,
                        disabled = name.value.isBlank() || !email.value.contains('@'),
                    ) {
                        saving.value = true
                        scope.launch { addCcRecipient(documentId, emit, cc, name, email, adding, saving) }
                    }
                }
            } else {
                CAddPill("CC") { adding.value = true }
            }
        }
    }
}

/** The rows [query] answers, or null (after an error toast) when it fails. */
suspend fun runQuery(scope: CoroutineScope, query: Db.Query): List<J>? = try {
    CAPI.rows(query)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    CToasts.show(cMessage(e, "Couldn't load"), true)
    null
}
