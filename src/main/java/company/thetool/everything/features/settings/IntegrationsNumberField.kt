/*
 * Provides two small settings composables: a tappable row that opens a url in the browser, and a
 * compact number field that accepts only digits. The number field keeps its own editing buffer. It
 * reports a value through onCommit only when the keyboard's Done action fires or the field loses
 * focus, never on each keystroke. Both take colors and fonts from the shared Palette and Type kit.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.EverythingApp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap
import kotlin.math.min

// -- HELPERS ----------------------------------------------------------------

/** Tappable external link with a trailing external-link arrow icon. */
@Composable
fun OutsideLink(title: String, url: String, color: Color = Palette.ink, small: Boolean = false) {
    // Remembered per url; the app context is read when the link is tapped.
    val openAction = remember(url) { { openInBrowser(EverythingApp.context, url) } }
    // The whole row, text and icon, is one tap target, so tapping the arrow opens the link too.
    Row(
        modifier = Modifier.tap(onClick = openAction),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Small links use 13sp plus an underline, applied below; otherwise 14sp with no
        // decoration.
        val style = Type.sans(if (small) 13.sp else 14.sp, FontWeight.Medium, color)
        Text(
            text = title,
            style = if (small) style.copy(textDecoration = TextDecoration.Underline) else style,
        )
        // The icon uses the same color as the title, so both follow the color parameter.
        IconView(Icon.externalLink, size = 13.dp, color = color)
    }
}

/** Rounded numeric text field; commits a positive value on Done or focus loss. */
@Composable
fun IntegrationsNumberField(
    value: Int,
    label: String,
    width: Dp = 56.dp,
    disabled: Boolean = false,
    max: Int? = null,
    onCommit: (Int) -> Unit,
) {
    // Local editing buffer; null = not yet edited (displays `value`).
    // Reset whenever `value` changes.
    var text by remember(value) { mutableStateOf<String?>(null) }
    // Whether the field had focus, so losing it commits the edit.
    var wasFocused by remember { mutableStateOf(false) }

    // The commit, shared by keyboard Done and focus loss.
    val commit = {
        val raw = text
        if (raw != null) {
            // Clearing the buffer first makes the field show value again even when the entry is
            // rejected, so an empty or "0" entry reverts without calling onCommit.
            text = null
            // onValueChange already strips non-digits, so null here means an empty buffer or a
            // number too large for Int, such as "99999999999".
            val parsed = raw.toIntOrNull()
            // Entries equal to the current value are skipped, so pressing Done without a change
            // does not call onCommit.
            if (parsed != null && parsed >= 1 && parsed != value) {
                // Clamping happens after the checks: with value 5, max 10 and input "25", onCommit
                // receives 10.
                onCommit(if (max != null) min(parsed, max) else parsed)
            }
        }
    }

    // While editing, the field shows the buffer; otherwise it shows value. Because the buffer is
    // remembered with value as its key, a new value from outside drops any unfinished edit.
    BasicTextField(
        value = text ?: value.toString(),
        onValueChange = { text = it.filter(Char::isDigit) },
        modifier = Modifier
            .width(width)
            .height(30.dp)
            .alpha(if (disabled) 0.5f else 1f)
            .background(Palette.field, ContinuousShape(9.dp))
            .padding(top = 7.dp)
            .onFocusChanged { focus ->
                val hadFocus = wasFocused
                // The previous focus state is kept so that only a change from focused to unfocused
                // commits, not the first focus event.
                wasFocused = focus.isFocused
                // If focus is lost after Done, the buffer is already null, so this second commit
                // does nothing.
                if (hadFocus && !focus.isFocused) commit()
            }
            .semanticsLabel(label),
        enabled = !disabled,
        textStyle = Type.sans(13.sp, color = Palette.ink).copy(textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { commit() }),
        singleLine = true,
        cursorBrush = SolidColor(Palette.accent),
    )
}
