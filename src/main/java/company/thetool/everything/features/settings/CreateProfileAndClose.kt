/*
 * Creates a profile from the current name and description states, setting saving to true only
 * while the store call runs.
 */
package company.thetool.everything.features.settings

internal suspend fun createProfileAndClose(
    store: PermissionsStore,
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    name: androidx.compose.runtime.MutableState<String>,
    description: androidx.compose.runtime.MutableState<String>,
) {
    saving.value = true
    val id = store.createProfile(name.value, description.value)
    saving.value = false
    // A null id keeps the dialog open and fires neither callback; otherwise onDismiss runs before
    // onCreated receives the id.
    id?.let {
        onDismiss()
        onCreated(it)
    }
}
