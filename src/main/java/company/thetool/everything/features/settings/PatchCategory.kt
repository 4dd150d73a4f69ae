/*
 * Sends category updates to the server and replaces the matching list entry with the returned
 * copy; any exception becomes an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

internal suspend fun patchCategory(
    id: String,
    updates: Map<String, Any?>,
    categoriesState: MutableState<List<SJ>>,
) {
    try {
        // The given id overrides any id key already in updates, since the right-hand pair wins.
        val res = SettingsHTTP.patch(
            "/api/ticket-categories",
            updates + ("id" to id),
        )
        res["category"].takeIf { it.exists }?.let { saved ->
            categoriesState.value =
                categoriesState.value.map { if (it["id"].string == id) saved else it }
        }
        Haptic.success()
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed")
    }
}
