/*
 * Posts a new ticket category with a fixed color, appends the returned category to the list and
 * closes the add form; any exception becomes an error toast.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

/** Returns true when the request succeeded. */
internal suspend fun addCategory(
    name: String,
    slaHours: Int?,
    categoriesState: MutableState<List<SJ>>,
    addingState: MutableState<Boolean>,
): Boolean =
    try {
        val res = SettingsHTTP.post(
            "/api/ticket-categories",
            mapOf("name" to name, "color" to "#DCE8F0", "sla_hours" to slaHours),
        )
        // A response without a category leaves the list unchanged but still returns true.
        res["category"].takeIf { it.exists }?.let { categoriesState.value = categoriesState.value + it }
        addingState.value = false
        Haptic.success()
        true
    } catch (e: Exception) {
        SettingsToaster.error(e, "Failed")
        false
    }
