/*
 * Shows a sheet that edits one field of a FieldEdit and reports the result through onSave. If the
 * edit has choices, tapping one saves its value at once. Otherwise a single-line field saves its
 * trimmed text from either the keyboard's done action or the Save button. Each save path calls
 * onSave before onDismiss.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.BrandField
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.GlassCapsuleButton
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
fun FieldSheet(edit: FieldEdit, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // Keyed on edit, so a different edit discards the old draft and restarts from its value, while
    // the same edit keeps typed text across recompositions.
    var text by remember(edit) { mutableStateOf(edit.value) }
    StandardSheet(onDismiss = onDismiss, skipPartiallyExpanded = true) {
        SheetHeader(title = edit.label, onClose = onDismiss)
        Column(
            Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Read into a local so the null check narrows its type for the loop below.
            val choices = edit.choices
            if (choices != null) {
                Column(Modifier.fillMaxWidth().background(Palette.field, ContinuousShape(14.dp))) {
                    // Each entry splits into the value passed to onSave and the name shown to the
                    // user.
                    for ((value, name) in choices) {
                        Row(
                            // The row plays its own selection haptic, so the tap modifier's is off.
                            Modifier.fillMaxWidth().height(46.dp).tap(haptic = false, pressedScale = 1f) {
                                Haptic.selection(); onSave(value); onDismiss()
                            }.padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                name,
                                Modifier.weight(1f),
                                style = Type.sans(15.sp, color = Palette.ink),
                            )
                            // The check marks the value the field held when the sheet opened,
                            // since it compares against edit.value.
                            if (value == edit.value) IconView(Icon.check, size = 14.dp)
                        }
                    }
                }
            } else {
                // Only the key "apply_url" gets a URI keyboard with capitalization off; any other
                // key gets a text keyboard that capitalizes sentences.
                val isUrl = edit.key == "apply_url"
                // Done saves exactly as the Save button does, trimming first, so "  a " saves as
                // "a" and an all-space entry saves as an empty string.
                BrandField(
                    value = text, onValueChange = { text = it }, placeholder = edit.label,
                    keyboardType = if (isUrl) KeyboardType.Uri else KeyboardType.Text,
                    capitalization = if (isUrl) KeyboardCapitalization.None else KeyboardCapitalization.Sentences,
                    singleLine = true, height = 46.dp,
                    onDone = { onSave(text.trim()); onDismiss() },
                )
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // The weighted spacer takes the free width and pushes the button to the
                    // trailing edge.
                    Spacer(Modifier.weight(1f))
                    GlassCapsuleButton(
                        title = "Save", tint = Palette.ink,
                        onClick = { onSave(text.trim()); onDismiss() },
                    )
                }
            }
            // Applies to both branches, leaving room below the content.
            Spacer(Modifier.height(16.dp))
        }
    }
}
