/*
 * Passes the course form's trimmed values to a creation callback, then ends the saving state.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun saveNewCourse(onCreate: suspend (String, String, String) -> Unit, name: MutableState<String>, description: MutableState<String>, visibility: MutableState<String>, saving: MutableState<Boolean>) {
    onCreate(name.value.trim(), description.value.trim(), visibility.value)
    // Runs only after onCreate returns, so an exception leaves saving true.
    saving.value = false
}
