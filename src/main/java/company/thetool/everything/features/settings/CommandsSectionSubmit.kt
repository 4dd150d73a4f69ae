/*
 * Sends the form's three text values to an install's command endpoint and clears the form
 * afterward.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

/** POST a new custom command, then close the form and reset its fields. */
suspend fun submitCommand(
    model: AppsModel,
    installId: String,
    command: MutableState<String>,
    requestUrl: MutableState<String>,
    description: MutableState<String>,
    adding: MutableState<Boolean>,
) {
    val result = model.call(
        installId, "/commands", "POST",
        mapOf(
            "command" to command.value,
            "requestUrl" to requestUrl.value,
            "description" to description.value,
        ),
    )
    // Only a non-null result closes and clears the form; on null the typed values and open form
    // stay as they were.
    if (result != null) {
        adding.value = false
        command.value = ""
        requestUrl.value = ""
        description.value = ""
    }
}
