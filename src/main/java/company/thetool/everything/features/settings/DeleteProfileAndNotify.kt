/*
 * Deletes a profile through the store, raising the deleting flag during the call, and fires the
 * callback only when deletion succeeds.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun deleteProfileAndNotify(
    store: PermissionsStore,
    profile: PermissionsProfile,
    onDeleted: () -> Unit,
    deleting: MutableState<Boolean>,
) {
    deleting.value = true
    val deleted = store.deleteProfile(profile)
    deleting.value = false
    if (deleted) {
        onDeleted()
    }
}
