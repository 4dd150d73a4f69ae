/*
 * Collects a channel name and a swatch color, then passes both to the suspending onCreate callback
 * in a coroutine scoped to this composition, clearing the form once it returns.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
internal fun ChannelCreateForm(
    onCancel: () -> Unit,
    onCreate: suspend (name: String, colorHex: String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    // The default color also appears as a literal in the reset after creation, so both must change
    // together.
    var color by remember { mutableStateOf("#E5E0EE") }
    var busy by remember { mutableStateOf(false) }
    WhiteBox {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SettingsField(null, name, { name = it }, "Channel name (e.g. Billing)")
            ColorSwatches(color) { color = it }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Create is disabled for a blank name, and onClick checks again; busy is set
                // before launching so the button shows progress during the call.
                SettingsButton("Create", busy = busy, disabled = name.isBlank(), onClick = {
                    if (name.isBlank()) return@SettingsButton
                    busy = true
                    scope.launch {
                        // The fields reset and busy clears only after onCreate returns.
                        onCreate(name, color)
                        name = ""
                        color = "#E5E0EE"
                        busy = false
                    }
                })
                // Cancel neither resets the fields nor waits on busy.
                SettingsButton("Cancel", onClick = onCancel, kind = SettingsButtonKind.Ghost)
            }
        }
    }
}
