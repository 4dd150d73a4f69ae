/*
 * Draws the password value row of the password sheet: a value area that is an editable field when
 * canEdit is true and read-only text otherwise, followed by icon buttons. All state is held in
 * MutableState holders passed in, so this row and its caller read and write the same password,
 * visibility and revealed values. For a saved item, the reveal and copy buttons launch coroutines
 * on the given scope that call revealPassword and copyPassword with those holders. For a new item,
 * the eye button only flips visibility locally. Generate, shown only while editing, fills in a new
 * password and turns visibility on.
 */
package company.thetool.everything.features.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.coroutines.launch

internal class PasswordSheetValueRow(
    private val item: VaultItem?,
    private val scope: CoroutineScope,
    private val canEdit: Boolean,
    private val context: Context,
    private val showPassword: MutableState<Boolean>,
    private val password: MutableState<String>,
    private val revealed: MutableState<String?>,
    private val reveals: MutableState<List<JsonObject>>,
) {
    @Composable
    operator fun invoke() {
        Row(
            Modifier.fillMaxWidth().height(46.dp).clip(ContinuousShape(14.dp))
                .background(Palette.field).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // An editable field while editing; otherwise the revealed value or a fixed mask.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // Monospace is derived from the sans style so that every character takes the same
                // width.
                val mono = Type.sans(15.sp, color = Palette.ink).copy(fontFamily = FontFamily.Monospace)
                if (canEdit) {
                    // A null item means a new entry with no stored value to keep, so the prompt
                    // asks for one.
                    val placeholder =
                        if (item == null) "Enter or generate"
                        else "Leave blank to keep the current one"
                    if (showPassword.value) {
                        PlainField(
                            password.value, { password.value = it }, placeholder, Modifier.fillMaxWidth(),
                            textStyle = mono, capitalization = KeyboardCapitalization.None, autoCorrect = false,
                        )
                    } else {
                        // This differs from the shown branch only by the Password keyboard type
                        // and masked = true.
                        PlainField(
                            password.value, { password.value = it }, placeholder, Modifier.fillMaxWidth(),
                            textStyle = mono, keyboardType = KeyboardType.Password,
                            capitalization = KeyboardCapitalization.None, autoCorrect = false, masked = true,
                        )
                    }
                } else {
                    // When shown, this is empty until something writes revealed. When hidden, it
                    // is always ten bullets, whatever the real length.
                    Text(
                        if (showPassword.value) revealed.value.orEmpty() else "•".repeat(10),
                        style = mono,
                    )
                }
            }
            // For a saved item, reveal and copy act on its stored value. A new password has
            // nothing saved yet, so it only gets a show/hide toggle.
            if (item != null) {
                IconBtn(
                    if (showPassword.value) Icon.eyeOff else Icon.eye,
                    if (showPassword.value) "Hide" else "Reveal",
                ) {
                    // This lambda writes no state itself, so any change to showPassword, password
                    // or revealed happens inside revealPassword.
                    scope.launch { revealPassword(canEdit, showPassword, password, item, revealed, reveals) }
                }
                IconBtn(Icon.copy, "Copy password") {
                    // Besides the state holders that revealPassword gets, copyPassword also
                    // receives the Android context.
                    scope.launch { copyPassword(canEdit, context, password, item, revealed, reveals) }
                }
            } else {
                IconBtn(if (showPassword.value) Icon.eyeOff else Icon.eye, "Show") {
                    // With no saved item there is nothing stored to fetch, so only the local flag
                    // changes.
                    showPassword.value = !showPassword.value
                }
            }
            if (canEdit) {
                IconBtn(Icon.sparkles, "Generate") {
                    // Visibility is turned on so the generated value appears in the unmasked field
                    // right away.
                    password.value = generatePassword(); showPassword.value = true
                }
            }
        }
    }
}
