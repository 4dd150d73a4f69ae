/*
 * Shared building blocks for the automation screens: captions and group titles, pickers and menus,
 * switches, steppers, chips, text fields, a bottom-sheet frame, empty and loading states, and
 * small pills. Every control keeps no selection of its own; each takes the current value from its
 * caller and reports a change through a callback, so the caller must store the new value and pass
 * it back for the screen to change. Most taps play a haptic before calling back, and the pickers
 * and fields share one look: a 10dp rounded field background with ink text at lowered alpha for
 * secondary parts.
 */
package company.thetool.everything.features.automation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.MenuScope
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** The amber used for queued, running and paused states. */
val amberDot: Color = Color(0xFFE2A33B)

/** A value / label pair from the workflow catalogues. */
data class WFOption(val value: String, val label: String)

/** A quiet caption under a control. */
@Composable
fun Hint(text: String) {
    Text(text, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f)))
}

/** A small uppercase group title. */
@Composable
fun GroupLabel(text: String) {
    Text(text.uppercase(), style = Type.sans(11.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.45f)),
        modifier = Modifier.padding(start = 4.dp))
}

/**
 * A fixed-size spinner with 40dp of space above and below, centred across the full width, for a
 * list that has not loaded yet.
 */
@Composable
fun CenteredProgress() {
    Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), color = Palette.ink.copy(alpha = 0.5f), strokeWidth = 2.dp)
    }
}

/** The closed face of a picker: the current label and a chevron. */
@Composable
fun SelectFace(label: String, placeholder: Boolean = false, fieldWidth: Dp = 0.dp) {
    // widthIn only sets a minimum, so the default fieldWidth of 0dp lets the face shrink to its
    // content while a wider label can still grow it.
    Row(
        Modifier.widthIn(min = fieldWidth).height(40.dp).clip(ContinuousShape(10.dp)).background(Palette.field)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight with fill = false lets the label take at most the space left after the chevron
        // and gap, so a long label is cut at one line and the chevron stays visible.
        Text(label, Modifier.weight(1f, fill = false), maxLines = 1,
            style = Type.sans(14.sp, color = Palette.ink.copy(alpha = if (placeholder) 0.45f else 1f)))
        IconView(Icon.chevronDown, 11.dp, color = Palette.ink.copy(alpha = 0.45f))
    }
}

/** A single-choice menu over (value, label) pairs; the face shows the current value's label. */
@Composable
fun OptionMenu(options: List<Pair<String, String>>, value: String, onSelect: (String) -> Unit) {
    // A value missing from options leaves current null: the face then shows the raw value at
    // placeholder alpha, and no menu item is checked.
    val current = options.firstOrNull { it.first == value }
    GlassMenu(Modifier.fillMaxWidth(), label = { SelectFace(current?.second ?: value, placeholder = current == null) }) {
        // Selecting an item only reports its value; the check mark moves only when the caller
        // passes that value back in.
        for ((v, label) in options) item(label, checked = v == value) { Haptic.selection(); onSelect(v) }
    }
}

/** A row-end "more" button that opens [content] as a menu. */
@Composable
fun RowMenu(contentDescription: String, content: MenuScope.() -> Unit) {
    // contentDescription goes onto the 32dp box through semanticsLabel, because the more icon
    // inside it has no text of its own.
    GlassMenu(label = {
        Box(Modifier.size(32.dp).semanticsLabel(contentDescription), contentAlignment = Alignment.Center) {
            IconView(Icon.more, 16.dp, color = Palette.ink.copy(alpha = 0.55f))
        }
    }, content = content)
}

/**
 * A 44dp row whose label takes all width left of the switch.
 */
@Composable
fun ToggleRow(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
        AreaToggle(checked, onToggle)
    }
}

/** The switch used across automation and the areas that borrow it. */
@Composable
fun AreaToggle(checked: Boolean, onCheckedChange: (Boolean) -> Unit, tint: Color = Palette.ink, enabled: Boolean = true) {
    // The haptic plays before the caller's callback, and the thumb uses the card colour so it
    // stands out against the tinted track when on.
    Switch(
        checked = checked,
        onCheckedChange = { Haptic.selection(); onCheckedChange(it) },
        enabled = enabled,
        colors = SwitchDefaults.colors(checkedTrackColor = tint, checkedThumbColor = Palette.card),
    )
}

/**
 * Passes glyph as the track tint and leaves enabled at true.
 */
@Composable
fun AreaToggle(value: Boolean, glyph: Color, onValue: (Boolean) -> Unit) = AreaToggle(value, onValue, glyph)

/** A label with minus / plus buttons around a number kept within [min]..[max]. */
@Composable
fun StepperRow(label: String, value: Int, min: Int = 0, max: Int = Int.MAX_VALUE, step: Int = 1, onChange: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().height(44.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(label, Modifier.weight(1f), style = Type.sans(14.sp, color = Palette.ink))
        // For example, value 3 with step 5 and min 0 gives down = 0, not -2, so a large step still
        // lands exactly on the bound.
        val down = (value - step).coerceAtLeast(min)
        val up = (value + step).coerceAtMost(max)
        // Each button is disabled once value reaches its bound, so at value == max only minus
        // stays active.
        StepButton(Icon.minus, value > min) { onChange(down) }
        Text("$value", style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        StepButton(Icon.plus, value < max) { onChange(up) }
    }
}

@Composable
private fun StepButton(icon: Icon, enabled: Boolean, onClick: () -> Unit) {
    // A disabled button still receives the tap but the handler ignores it; only the 0.4 alpha
    // shows it is off.
    Box(
        Modifier.size(30.dp).clip(CircleShape).background(Palette.field).alpha(if (enabled) 1f else 0.4f)
            .tap { if (enabled) { Haptic.selection(); onClick() } },
        contentAlignment = Alignment.Center,
    ) { IconView(icon, 12.dp, color = Palette.ink) }
}

/** [multi] chips toggle freely (none chosen means all); otherwise a tap picks just that chip. */
@Composable
internal fun ChoiceChips(options: List<Pair<String, String>>, selected: Collection<String>, multi: Boolean, onChange: (List<String>) -> Unit) {
    // The named emptyMeansAll argument routes both calls to another ChoiceChips overload, not back
    // into this one.
    if (multi) {
        ChoiceChips(options, selected.toSet(), emptyMeansAll = true, onChange = onChange)
    } else {
        // Single choice keeps only the first value not already selected: with a selected, a
        // reported list [a, b] becomes [b], and a list holding only already selected values
        // becomes empty.
        ChoiceChips(options, selected.toSet(), emptyMeansAll = false) { list ->
            onChange(list.filter { it !in selected }.take(1))
        }
    }
}

/** A labelled single-line text field. */
@Composable
fun LabeledField(
    label: String,
    value: String,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    minLines: Int = 1,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // An empty label skips the title entirely, which is how SearchOrTitle draws a bare field.
        if (label.isNotEmpty()) GroupLabel(label)
        Box(Modifier.fillMaxWidth().clip(ContinuousShape(10.dp)).background(Palette.field).padding(12.dp)) {
            // The placeholder is drawn in the same box beneath the field and only while the value
            // is empty, so the first typed character hides it.
            if (value.isEmpty()) Text(placeholder, style = Type.sans(15.sp, color = Palette.ink.copy(alpha = 0.35f)))
            // singleLine holds only when minLines is 1; any larger minLines allows the field to
            // wrap onto several lines.
            BasicTextField(
                value, onChange, Modifier.fillMaxWidth(),
                textStyle = Type.sans(15.sp, color = Palette.ink),
                singleLine = minLines == 1,
                minLines = minLines,
                cursorBrush = SolidColor(Palette.ink),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            )
        }
    }
}

/**
 * A bottom sheet with a title bar and a scrolling body. [action] puts a button in the title bar;
 * [onClose] (or [onDismiss]) closes the sheet.
 */
@Composable
fun EditorSheet(
    title: String,
    onDismiss: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
    action: Triple<Icon, String, () -> Unit>? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // onClose takes priority over onDismiss; with neither, closing does nothing.
    val close = onClose ?: onDismiss ?: {}
    StandardSheet(onDismiss = close, skipPartiallyExpanded = true) {
        // The same close action serves the header's close button and dismissing the sheet, so both
        // paths run the same caller code.
        SheetHeader(title, onClose = close, topAction = action)
        // The body scrolls on its own under the fixed header, so long forms stay reachable.
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

/** Icon, title, message and optional actions, centred in the list. */
@Composable
fun EmptyState(icon: Icon, title: String, message: String? = null, body: String? = null, action: (@Composable () -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconView(icon, 28.dp, color = Palette.ink.copy(alpha = 0.4f))
        Text(title, style = Type.sans(17.sp, FontWeight.SemiBold, Palette.ink))
        (message ?: body)?.let { Text(it, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.55f))) }
        if (action != null) {
            Spacer4()
            // Actions sit in one row, so a caller can pass several buttons side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) { action() }
        }
    }
}

/** A quieter empty state, with an optional text action. */
@Composable
fun EmptyHint(title: String, body: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        Text(body, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)))
        // The action appears only when both its label and its handler are given.
        if (actionLabel != null && onAction != null) {
            Text(actionLabel, Modifier.padding(top = 6.dp).tap(onClick = onAction),
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        }
    }
}

/** An explanatory line over a row of example tokens. */
@Composable
fun EmptyTokens(line: String, tokens: List<String>) {
    Column(Modifier.fillMaxWidth().padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(line, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.65f)))
        // Each token is its own oat capsule, stacked under the line in the same column.
        tokens.forEach { t ->
            Text(t, Modifier.clip(capsule).background(Palette.oat).padding(horizontal = 12.dp, vertical = 6.dp),
                style = Type.sans(13.sp, color = Palette.ink))
        }
    }
}

/**
 * Fixed display strings for the workflow list's empty state.
 */
object AreaModels {
    /** The workflow pieces named on the empty list. */
    val workflowEmptyTokens = listOf("When a form is submitted", "If the deal is over 10k", "Wait 1 day", "Create a task", "Send an email")
}

/** Grey bars standing in for list rows while they load. */
@Composable
fun ListSkeleton(rows: Int = 6) {
    Column(Modifier.fillMaxWidth().padding(Metrics.gutter), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // A rows value of zero or below draws no bars, leaving only the padded column.
        repeat(rows) {
            Box(Modifier.fillMaxWidth().height(64.dp).clip(ContinuousShape(14.dp)).background(Palette.ink.copy(alpha = 0.06f)))
        }
    }
}

/**
 * A grey note aligned to the page gutters, with optional space above.
 */
@Composable
fun QuietNote(text: String, top: Dp = 0.dp) {
    Text(text, Modifier.fillMaxWidth().padding(start = Metrics.gutter, end = Metrics.gutter, top = top),
        style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.5f)))
}

/** A status label with a coloured dot in a soft capsule. */
@Composable
fun DotPill(label: String, color: Color) {
    Row(
        Modifier.clip(capsule).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(Modifier.size(6.dp).background(color, CircleShape))
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink))
    }
}

/** An oat capsule button with an icon. */
@Composable
fun OatPill(label: String, icon: Icon? = null, onClick: () -> Unit) {
    // tap comes before padding in the chain, so the whole 38dp capsule, padding included, takes
    // the click.
    Row(
        Modifier.height(38.dp).clip(capsule).background(Palette.oat).tap(onClick = onClick).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        icon?.let { IconView(it, 14.dp, color = Palette.ink) }
        Text(label, style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
    }
}

/** A titled group of check rows over (value, label) pairs. */
@Composable
fun CheckGroup(title: String, options: List<Pair<String, String>>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        GroupLabel(title)
        for ((value, label) in options) {
            val on = value in selected
            Row(
                Modifier.fillMaxWidth().height(42.dp).tap {
                    // The set passed to onChange is a new one: tapping a checked row removes its
                    // value, tapping an unchecked row adds it, and selected values with no
                    // matching option are kept.
                    Haptic.selection(); onChange(if (on) selected - value else selected + value)
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(label, Modifier.weight(1f), style = Type.sans(15.sp, color = Palette.ink))
                if (on) IconView(Icon.check, 14.dp, color = Palette.ink)
            }
        }
    }
}

/** Removable chips, one per (label, remove) pair. */
@Composable
fun FilterChips(chips: List<Pair<String, () -> Unit>>) {
    // With no chips the function returns before laying out the padded row, so it takes no space.
    if (chips.isEmpty()) return
    Row(Modifier.padding(horizontal = Metrics.gutter), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((label, remove) in chips) {
            // A tap anywhere on the chip calls its remove action; the close icon only marks it as
            // removable.
            Row(
                Modifier.height(30.dp).clip(capsule).background(Palette.oat).tap(onClick = remove).padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(label, style = Type.sans(12.sp, color = Palette.ink))
                IconView(Icon.close, 9.dp, color = Palette.ink.copy(alpha = 0.6f))
            }
        }
    }
}

/** A list's large title, or its search field while [searching]. */
@Composable
fun SearchOrTitle(title: String, searching: Boolean, query: String, placeholder: String, onQueryChange: (String) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter)) {
        // The field replaces the title in the same padded box, so switching modes keeps the
        // horizontal alignment.
        if (searching) {
            LabeledField("", query, placeholder, onChange = onQueryChange)
        } else {
            Text(title, style = Type.pageTitle)
        }
    }
}
