/*
 * Edits how many calls pass before the caller ID moves to the next number. The typed text stays
 * local, and the shared count is written only when the field commits. The text is keyed to the
 * shared count, so any change to the count from elsewhere resets it. A blur saves through the
 * page's scope, while disposal saves through the app session's scope, and only if the count has
 * not changed since the effect started. A note follows when there are fewer than two non-pool
 * numbers.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.data.AppSession
import company.thetool.everything.data.bool
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * Caller-ID rotation: "Move to the next number every [N] calls", auto-saved when the capsule field loses focus
 * or is left with it focused.
 */
internal class CallerIdRotationContent(
    private val voice: List<JsonObject>,
    private val rotateEveryN: MutableIntState,
    private val scope: CoroutineScope,
) {
    @Composable
    operator fun invoke(wellBox: ColumnScope) {
        CallerIdRotationRow()
    }
    @Composable
    private fun CallerIdRotationRow() {
        // Keyed on the saved count, so the text is rebuilt from that count whenever it changes,
        // and any unsaved typing is discarded.
        var state by remember(rotateEveryN.intValue) { mutableStateOf(rotateEveryN.intValue.toString()) }
        // Leaving the page or the mode while the field has focus saves what was typed, on the app's scope
        // (the page's goes with it).
        DisposableEffect(rotateEveryN.intValue) {
            // Because the effect is keyed on the count, a blur save also disposes it. The check
            // against this captured value then skips a second write, and it also skips overwriting
            // a count changed elsewhere.
            val saved = rotateEveryN.intValue
            onDispose {
                // Unparseable or empty text falls back to the current count, and numbers are
                // clamped to 1..100. For example, "250" becomes 100 and "0" becomes 1.
                val typed = (state.toIntOrNull() ?: rotateEveryN.intValue).coerceIn(1, 100)
                if (rotateEveryN.intValue == saved && typed != saved) {
                    rotateEveryN.intValue = typed
                    callerIdSettingsUpdate(AppSession.scope, mapOf("rotateEveryN" to typed))
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Move to the next number every", style = Type.sans(12.sp, color = Palette.secondary))
            Box(
                Modifier.width(56.dp).height(32.dp).clip(capsule)
                    .background(Palette.searchFill).border(1.dp, Palette.searchBorder, capsule),
                contentAlignment = Alignment.Center,
            ) {
                // Keeps only digits, at most three, so the value always parses without overflow.
                // For example, typing "1a2b" leaves "12".
                PlainField(
                    value = state, onValueChange = { state = it.filter(Char::isDigit).take(3) },
                    placeholder = "", modifier = Modifier.padding(horizontal = 8.dp),
                    textStyle = Type.sans(14.sp, color = Palette.ink).copy(textAlign = TextAlign.Center),
                    keyboardType = KeyboardType.Number,
                    // Auto-save on commit (blur).
                    onFocusChange = { focused ->
                        if (!focused) {
                            // The shown text is normalised on blur, so empty text reverts to the
                            // saved count. A save happens only on a real change, and that change
                            // re-keys the remembered text and the effect above.
                            val clamped = (state.toIntOrNull() ?: rotateEveryN.intValue).coerceIn(1, 100)
                            state = clamped.toString()
                            if (clamped != rotateEveryN.intValue) {
                                rotateEveryN.intValue = clamped
                                callerIdSettingsUpdate(scope, mapOf("rotateEveryN" to clamped))
                            }
                        }
                    },
                )
            }
            // The plural follows the saved count, not the text being typed.
            Text(if (rotateEveryN.intValue == 1) "call" else "calls", style = Type.sans(12.sp, color = Palette.secondary))
        }
        // Counts entries whose is_pool flag is not true, so an entry with no flag counts as one of
        // the user's own numbers.
        val singleNumberCount = voice.count { it.bool("is_pool") != true }
        if (singleNumberCount <= 1) {
            Text("Rotation needs at least 2 of your own numbers, you have $singleNumberCount. Until then " +
                "calls use your fallback number. Auto-bought local-presence numbers aren't rotated.",
                style = Type.sans(11.sp, color = Palette.secondary))
        }
    }
}
