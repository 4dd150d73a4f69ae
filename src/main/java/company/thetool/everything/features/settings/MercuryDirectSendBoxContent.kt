/*
 * Draws a row reading "Up to", then a single-line decimal field with a dollar prefix, then a note
 * that larger payments wait for approval. The field shows the shared draft when it is set, and
 * otherwise the saved limit. Each keystroke overwrites the draft. The draft is passed to commit,
 * together with limit and onSave, when the keyboard Done action fires or when the field loses
 * focus after having held it. wasFocused carries that focus history from one event to the next.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class MercuryDirectSendBoxContent(
  private val limit: Double?,
  private val canManage: Boolean,
  private val saving: Boolean,
  private val draft: MutableState<String?>,
  private val onSave: (Map<String, Any>) -> Unit,
  private val wasFocused: MutableState<Boolean>,
) {
  /**
   * There is no outer container, so the Box, the Row and the trailing Text are placed directly by
   * whatever layout calls this.
   */
  @Composable
  operator fun invoke() {
    Box(Modifier.height(34.dp), contentAlignment = Alignment.Center) {
      Text("Up to", style = Type.sans(13.sp, color = Palette.secondary))
    }
    Row(
      modifier =
        Modifier.width(140.dp)
          .height(34.dp)
          .background(Palette.field, ContinuousShape(10.dp))
          .padding(horizontal = 10.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text("$", style = Type.sans(13.sp, color = Palette.secondary))
      // A non-null draft always wins, even an empty one. If draft is null and limit is set, the
      // field shows plain(limit). If both are null, the field starts empty.
      var value: String = draft.value ?: if (limit != null) plain(limit) else ""
      // Editing is blocked for users who cannot manage, and also while saving is true.
      var enabled: Boolean = canManage && !saving
      var textStyle: TextStyle = Type.sans(13.sp, color = Palette.ink)
      var cursorBrush: Brush = SolidColor(Palette.accent)
      var keyboardOptions: KeyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done)
      // The callback is remembered against draft, limit and onSave, so a new one is built only
      // when one of these changes and commit always gets the current values.
      val onDone: KeyboardActionScope.() -> Unit = remember<KeyboardActionScope.() -> Unit>(draft, limit, onSave) { { commit(limit, onSave, draft) } }
      var keyboardActions: KeyboardActions = KeyboardActions(onDone = onDone)
      // Commits the draft once the field loses focus after having had it.
      var onFocusChanged: (FocusState) -> Unit = remember<(FocusState) -> Unit>(draft, limit, onSave) { { it ->
        if (wasFocused.value && !it.isFocused) {
          commit(limit, onSave, draft)
        }
        // Storing the latest focus here means that gaining focus never commits; only a change from
        // focused to unfocused does.
        wasFocused.value = it.isFocused
      } }
      // Any typed text, including an empty string, is stored as is. Once the draft is set, it
      // drives the field instead of the limit.
      val onValueChange: (String) -> Unit = remember<(String) -> Unit>(draft) { { it -> draft.value = it } }
      BasicTextField(
        modifier = Modifier.weight(1.0f).onFocusChanged(onFocusChanged),
        value = value,
        enabled = enabled,
        onValueChange = onValueChange,
        textStyle = textStyle,
        singleLine = true,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        cursorBrush = cursorBrush,
        decorationBox = { innerTextField -> MercuryDirectSendBoxDecoration(limit, draft, innerTextField) },
      )
    }
    Text("per payment. Anything above it waits for approval.", style = Type.sans(13.sp, color = Palette.secondary))
  }
}
