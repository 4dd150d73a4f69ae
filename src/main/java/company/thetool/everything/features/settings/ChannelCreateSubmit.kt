/*
 * Passes the trimmed channel name and the colour to the create callback, then clears the busy
 * flag.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

private suspend fun submitChannelCreate(
    onCreate: suspend (String, String) -> Unit,
    name: MutableState<String>,
    color: MutableState<String>,
    busy: MutableState<Boolean>
) {
    onCreate(name.value.trim(), color.value)
    busy.value = false
}
