/*
 * Inserts an email snippet for the current user from the form states, shows a toast with the
 * result, then clears the saving flag.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.MutableState

internal suspend fun createSnippet(onChange: () -> Unit, onDismiss: () -> Unit, name: MutableState<String>, body: MutableState<String>, visibility: MutableState<String>, saving: MutableState<Boolean>) {
    try {
        CAPI.insert(
            "email_snippets",
            mapOf(
                "user_id" to CAPI.me().id,
                "name" to name.value.trim(),
                "body" to body.value,
                "visibility" to visibility.value,
            ),
        )
        CToasts.show("Snippet created")
        // Skipped along with onDismiss if the user lookup or the insert throws.
        onChange()
        onDismiss()
    } catch (e: Exception) {
        CToasts.show("Failed to create snippet", error = true)
    }
    // Runs after both success and a caught failure.
    saving.value = false
}
