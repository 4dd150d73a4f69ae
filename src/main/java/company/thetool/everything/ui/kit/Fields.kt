package company.thetool.everything.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The kit's bare text input: no chrome, a placeholder while empty, the ink cursor. Every other
 * field in the kit is this one inside a shape.
 *
 * [singleLine] left null means one line unless [maxLines] asks for more. [onSubmit] runs on the
 * keyboard action and on a hardware Enter (Shift+Enter still breaks the line); with
 * [clearOnSubmit] the text is emptied after it. [onFocusChange] hears only real focus changes,
 * not the first unfocused layout. [autoFocus] asks for focus once, when the field appears.
 *
 * Callers name several arguments differently; the trailing parameters are those other names for
 * the same arguments (the first one given wins).
 */
@Composable
fun PlainField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    style: TextStyle? = null,
    singleLine: Boolean? = null,
    minLines: Int = 1,
    maxLines: Int? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    autoCorrect: Boolean = true,
    masked: Boolean = false,
    muted: Boolean = false,
    autoFocus: Boolean = false,
    focusRequester: FocusRequester? = null,
    onSubmit: (() -> Unit)? = null,
    onFocusChange: ((Boolean) -> Unit)? = null,
    clearOnSubmit: Boolean = false,
    onChange: ((String) -> Unit)? = null,
    onValue: ((String) -> Unit)? = null,
    hint: String? = null,
    textStyle: TextStyle? = null,
    font: TextStyle? = null,
    focus: Boolean = false,
    focused: Boolean = false,
    onDone: (() -> Unit)? = null,
    onEnter: (() -> Unit)? = null,
    onKey: (() -> Unit)? = null,
    onImeAction: (() -> Unit)? = null,
    onSearch: (() -> Unit)? = null,
    onFocus: ((Boolean) -> Unit)? = null,
    onFocusChanged: ((Boolean) -> Unit)? = null,
    onFocused: ((Boolean) -> Unit)? = null,
) {
    val change = onValueChange ?: onChange ?: onValue ?: {}
    val submit = onSubmit ?: onDone ?: onEnter ?: onKey ?: onImeAction ?: onSearch
    val focusHeard = onFocusChange ?: onFocus ?: onFocusChanged ?: onFocused
    val single = singleLine ?: ((maxLines ?: 1) <= 1)
    val lines = if (single) 1 else (maxLines ?: Int.MAX_VALUE).coerceAtLeast(minLines)
    val ime = imeAction ?: when {
        onSearch != null -> ImeAction.Search
        submit != null -> if (single) ImeAction.Done else ImeAction.Send
        single -> ImeAction.Done
        else -> ImeAction.Default
    }
    val base = style ?: textStyle ?: font ?: Type.sans(15.sp)
    val ink = when {
        muted -> Palette.secondary
        base.color == Color.Unspecified -> Palette.ink
        else -> base.color
    }
    val text = base.copy(color = ink)
    val requester = focusRequester ?: remember { FocusRequester() }
    val wasFocused = remember { booleanArrayOf(false) }
    val run: () -> Unit = {
        submit?.invoke()
        if (clearOnSubmit) change("")
    }
    if (autoFocus || focus || focused) {
        LaunchedEffect(Unit) { runCatching { requester.requestFocus() } }
    }
    // The field opens with its caret at the end and keeps it; a text changed from outside (an emoji picked) puts it
    // at the end, one the screen rewrote as it was typed (lowercased, digits only) keeps it where the typing was,
    // less what the screen dropped before it (a space trimmed, a letter in a digits-only field).
    var field by remember { mutableStateOf(TextFieldValue(value, TextRange(value.length))) }
    val typed = remember { booleanArrayOf(false) }
    if (field.text != value) {
        val at = field.selection.end
        val after = field.text.substring(at)
        val kept = if (value.startsWith(field.text.take(at)) || !value.endsWith(after)) at else value.length - after.length
        field = TextFieldValue(value, TextRange(if (typed[0]) kept else value.length))
    }
    typed[0] = false
    BasicTextField(
        value = field,
        onValueChange = { val edited = it.text != field.text; field = it; if (edited) { typed[0] = true; change(it.text) } },
        modifier = modifier
            .focusRequester(requester)
            .onFocusChanged { state ->
                if (state.isFocused != wasFocused[0]) {
                    wasFocused[0] = state.isFocused
                    focusHeard?.invoke(state.isFocused)
                }
            }
            .onPreviewKeyEvent { e ->
                // A hardware Enter submits; Shift+Enter keeps its newline in multi-line fields.
                if (submit != null && e.key == Key.Enter && !e.isShiftPressed) {
                    if (e.type == KeyEventType.KeyUp) run()
                    true
                } else false
            },
        textStyle = text,
        singleLine = single,
        minLines = if (single) 1 else minLines,
        maxLines = lines,
        keyboardOptions = KeyboardOptions(
            capitalization = capitalization,
            autoCorrectEnabled = autoCorrect,
            keyboardType = keyboardType,
            imeAction = ime,
        ),
        keyboardActions = KeyboardActions(onAny = { run(); if (submit == null) defaultKeyboardAction(ime) }),
        visualTransformation = if (masked) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(Palette.ink),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                val hintText = placeholder ?: hint
                if (value.isEmpty() && !hintText.isNullOrEmpty()) {
                    Text(hintText, style = text.copy(color = Palette.tertiary), maxLines = lines)
                }
                inner()
            }
        },
    )
}

/**
 * A filled form field: [mini] is one compact line, otherwise a taller box whose text wraps from
 * the top.
 */
@Composable
fun TextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    imeAction: ImeAction? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    mini: Boolean = true,
) {
    Box(
        modifier
            .defaultMinSize(minHeight = 44.dp)
            .background(Palette.field, ContinuousShape(12.dp))
            .padding(horizontal = 14.dp, vertical = if (mini) 0.dp else 12.dp),
        contentAlignment = if (mini) Alignment.CenterStart else Alignment.TopStart,
    ) {
        PlainField(
            value, onValueChange, placeholder,
            Modifier.fillMaxWidth(),
            Type.sans(16.sp),
            singleLine = mini,
            maxLines = if (mini) 1 else Int.MAX_VALUE,
            keyboardType = keyboardType,
            imeAction = imeAction,
        )
    }
}

/**
 * A tappable select field: an optional leading icon or avatar, then [content] laid out in a row
 * (a label and a chevron as a rule) on a [fill] capsule-cornered box.
 */
@Composable
fun Field(
    fill: Color = Palette.field,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    leadingAvatar: (@Composable () -> Unit)? = null,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(ContinuousShape(14.dp))
            .background(fill)
            .then(if (onClick != null) Modifier.tap(onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        (leadingAvatar ?: leadingIcon)?.invoke()
        content()
    }
}

/** An oat-filled input with an optional leading [icon] and an optional [label] above it. */
@Composable
fun OatField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    icon: Icon? = null,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        Row(
            Modifier
                .fillMaxWidth()
                .height(42.dp)
                .background(Palette.oat, ContinuousShape(13.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon != null) IconView(icon, 15.dp, Modifier, Palette.secondary)
            PlainField(value, onValueChange, placeholder ?: label, Modifier.weight(1f), singleLine = true)
        }
    }
}

/**
 * The branded form input: a card-coloured box with a hairline edge. [height] fixes a one-line
 * field's height; a multi-line one grows from [minLines]. [label], when given, sits above it and
 * stands in for a missing placeholder.
 */
@Composable
fun BrandField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String? = null,
    modifier: Modifier = Modifier,
    label: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction? = null,
    capitalization: KeyboardCapitalization = KeyboardCapitalization.Sentences,
    autoCorrect: Boolean = true,
    singleLine: Boolean = true,
    minLines: Int = 1,
    maxLines: Int? = null,
    height: Dp? = null,
    autoFocus: Boolean = false,
    onDone: (() -> Unit)? = null,
    onChange: ((String) -> Unit)? = null,
    onValue: ((String) -> Unit)? = null,
    keyboard: KeyboardType? = null,
    capital: KeyboardCapitalization? = null,
) {
    val shape = ContinuousShape(14.dp)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label != null) Text(label, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))
        Box(
            Modifier
                .fillMaxWidth()
                .then(if (singleLine) Modifier.height(height ?: 46.dp) else Modifier.heightIn(min = height ?: 46.dp))
                .clip(shape)
                .background(Palette.card)
                .border(1.dp, Palette.hairline, shape)
                .padding(horizontal = 14.dp, vertical = if (singleLine) 0.dp else 12.dp),
            contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
        ) {
            PlainField(
                value,
                onValueChange ?: onChange ?: onValue,
                placeholder ?: label,
                Modifier.fillMaxWidth(),
                Type.sans(16.sp),
                singleLine = singleLine,
                minLines = minLines,
                maxLines = if (singleLine) 1 else maxLines,
                keyboardType = keyboard ?: keyboardType,
                imeAction = imeAction,
                capitalization = capital ?: capitalization,
                autoCorrect = autoCorrect,
                autoFocus = autoFocus,
                onSubmit = onDone,
            )
        }
    }
}

/**
 * The list search box: a magnifier and the field on the search-fill capsule, with a clear button
 * while it holds text.
 */
@Composable
fun SearchField(
    value: String,
    onValueChange: ((String) -> Unit)? = null,
    placeholder: String = "Search",
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    autoFocus: Boolean = false,
    fieldHeight: Dp? = null,
    onChange: ((String) -> Unit)? = null,
) = SearchBox(value, onValueChange ?: onChange ?: {}, placeholder, modifier, fieldHeight ?: height, autoFocus)

/** [SearchField] for callers that call the text the query. */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String = "Search",
    modifier: Modifier = Modifier,
    height: Dp = 40.dp,
    autoFocus: Boolean = false,
) = SearchBox(query, onQueryChange, placeholder, modifier, height, autoFocus)

@Composable
private fun SearchBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier,
    height: Dp,
    autoFocus: Boolean,
) {
    Row(
        modifier
            .fillMaxWidth()
            .height(height)
            .clip(capsule)
            .background(Palette.searchFill)
            .padding(start = 14.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconView(Icon.search, 15.dp, Modifier, Palette.secondary)
        PlainField(
            value, onValueChange, placeholder, Modifier.weight(1f),
            singleLine = true,
            imeAction = ImeAction.Search,
            capitalization = KeyboardCapitalization.None,
            autoCorrect = false,
            autoFocus = autoFocus,
        )
        if (value.isNotEmpty()) {
            Box(
                Modifier
                    .padding(end = 2.dp)
                    .height(height - 12.dp)
                    .clip(capsule)
                    .tap(onClick = { onValueChange("") })
                    .semanticsLabel("Clear search")
                    .padding(horizontal = 6.dp),
                contentAlignment = Alignment.Center,
            ) { IconView(Icon.x, 12.dp, Modifier, Palette.secondary) }
        }
    }
}
