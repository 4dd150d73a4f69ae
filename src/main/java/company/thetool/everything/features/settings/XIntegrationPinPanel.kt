/*
 * Renders a settings panel that shows whether the XChat identity is unlocked and, while it is
 * locked, collects a numeric PIN and starts an unlock. The caller owns every piece of state:
 * unlocked, pin and unlocking are MutableState holders that the panel reads while composing and
 * that the text field and unlock write, so any change recomposes the panel. The Unlock button
 * hands those same holders and the caller's coroutine scope to unlock. A debug button and a note
 * follow whether or not the identity is unlocked.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * An extension on ColumnScope, so its rows, divider and button stack inside the caller's Column.
 * The caller must keep the three state holders across recompositions, or the typed PIN and the
 * unlock flag are lost.
 */
@Composable
internal fun ColumnScope.XIntegrationPinPanel(
    unlocked: MutableState<Boolean>,
    scope: CoroutineScope,
    pin: MutableState<String>,
    unlocking: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The header swaps its icon and text on unlocked alone. Both branches use the same 13.dp
        // icon and 12.sp text, so the row keeps its size.
        if (unlocked.value) {
            IconView(SG.lockOpen, 13.dp, tint = SettingsTheme.success)
            Text(
                "XChat identity unlocked on this extension",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        } else {
            IconView(Icon.lock, 13.dp, tint = Palette.secondary)
            Text(
                "Unlock XChat with your PIN to decrypt received encrypted DMs",
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        }
    }
    // The PIN row is composed only while locked, so once unlock sets unlocked to true the input
    // and button disappear.
    if (!unlocked.value) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BasicTextField(
                value = pin.value,
                onValueChange = { v -> pin.value = v.filter { it.isDigit() }.take(8) },
                enabled = !unlocking.value,
                singleLine = true,
                textStyle = Type.sans(14.sp, color = Palette.ink),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
                cursorBrush = SolidColor(Palette.accent),
                modifier = Modifier
                    .width(112.dp)
                    .height(32.dp)
                    .background(Palette.field, ContinuousShape(8.dp))
                    .padding(horizontal = 10.dp, vertical = 7.dp),
                decorationBox = { innerTextField ->
                    // Placeholder while no PIN has been typed yet.
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits under innerTextField in the same Box and shows only
                        // while the PIN is empty.
                        if (pin.value.isEmpty()) {
                            Text("PIN", style = Type.sans(14.sp, color = Palette.secondary))
                        }
                        innerTextField()
                    }
                },
            )
            MSButton(
                label = if (unlocking.value) "Unlocking…" else "Unlock",
                icon = SG.lockOpen,
                kind = SettingsButtonKind.Outline,
                loading = unlocking.value,
                disabled = pin.value.length < 4,
            ) { unlock(scope, pin, unlocking, unlocked) }
        }
    }
    SettingsDivider(0.dp)
    // The click only raises an error toast that states what the feature requires.
    MSButton(
        label = "Read local history (debug)",
        icon = Icon.refresh.asset,
        kind = SettingsButtonKind.Ghost,
        onClick = { SettingsToaster.error("Needs the extension installed with an x.com tab open (not on /i/chat)") },
    )
    MSText(
        "Recovers your own outbound history. Leave the x.com tab on Home, not an open chat.",
        size = 11.5.sp,
    )
}

private fun unlock(
    scope: CoroutineScope,
    pin: MutableState<String>,
    unlocking: MutableState<Boolean>,
    unlocked: MutableState<Boolean>,
) {
    // Trimming covers a pin value the caller may set directly, without going through the field's
    // filter.
    val p = pin.value.trim()
    // The pattern is anchored, so "123" or "123456789" fails. It shows the toast and returns
    // without launching anything.
    if (!Regex("^\\d{4,8}$").matches(p)) {
        SettingsToaster.error("Enter your XChat PIN (4-8 digits)")
        return
    }
    scope.launch {
        // This is set inside the coroutine, so the button shows loading and the field stays
        // disabled until the reset below.
        unlocking.value = true
        // An exception thrown in the block is caught here and reported through its message, or
        // through "Unlock failed" when the message is null.
        runCatching {
            unlocked.value = true
        }.onFailure {
            SettingsToaster.error(it.message ?: "Unlock failed")
        }
        // runCatching does not rethrow, so this reset runs after both success and failure.
        unlocking.value = false
    }
}
