/*
 * Edits a colour setting as hex text and starts coroutine commands that push brand colour changes
 * into a WCModel. AccentField keeps the typed text as a local draft and hands it to onValueChange
 * only when the field loses focus and the text has changed. The swatch beside it is painted from
 * the separate colorHex argument, so the caller decides what colour is displayed. The two launch
 * helpers build BrandColorDarkReset or BrandColorUpdate and invoke the object inside the given
 * scope.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The command is built and invoked inside a coroutine on the caller's scope, so this returns
 * before the command finishes.
 */
internal fun launchBrandSync(scope: CoroutineScope, model: WCModel) {
    scope.launch { BrandColorDarkReset(model)() }
}

internal fun launchBrandColor(scope: CoroutineScope, model: WCModel, hex: String) {
    // Whitespace is trimmed before launching, so " #112233 " reaches BrandColorUpdate as
    // "#112233".
    val trimmed = hex.trim()
    scope.launch { BrandColorUpdate(model, trimmed)() }
}

/** A colour-valued field: swatch + draft text, committed when leaving the field. */
@Composable
internal fun AccentField(
    title: String,
    note: String,
    initial: String,
    colorHex: String,
    placeholder: String,
    onUseLightColor: (() -> Unit)?,
    onValueChange: (String) -> Unit,
) {
    // Keying remember on initial resets the draft whenever the caller passes a new committed
    // value, dropping any uncommitted typing; otherwise the draft survives recomposition.
    var value by remember(initial) { mutableStateOf(initial) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                title,
                Modifier.weight(1f),
                style = Type.sans(13.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.85f)),
            )
            // The "Use light color" link appears only when a callback is supplied.
            if (onUseLightColor != null) {
                Text(
                    "Use light color",
                    Modifier.tap(onClick = { onUseLightColor() }),
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
        }
        SettingsNote(note, top = 12)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(36.dp)
                    .border(3.dp, Palette.ink, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(SettingsTheme.hex(colorHex) ?: Palette.ink),
                )
            }
            SettingsField(
                null,
                value = value,
                onValueChange = { value = it },
                placeholder = placeholder,
                singleLine = true,
                capitalization = KeyboardCapitalization.None,
                modifier = Modifier.width(130.dp),
                onFocusLost = {
                    if (value != initial) onValueChange(value)
                },
            )
        }
    }
}
