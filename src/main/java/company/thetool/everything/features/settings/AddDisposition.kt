/*
 * Creates a gray disposition on the server, appends the returned record and closes the add row;
 * any exception shows a toast and returns false.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Haptic

internal suspend fun addDisposition(
    name: String,
    onChange: (List<SJ>) -> Unit,
    dispositions: List<SJ>,
    adding: MutableState<Boolean>,
): Boolean {
    return try {
        val sj = SettingsHTTP.post("/api/calling/dispositions", mapOf("name" to name, "color" to "gray"))
        // If the response has no disposition, the list is left as is, but the add row still
        // closes.
        if (sj.get("disposition").exists) onChange(dispositions + sj.get("disposition"))
        adding.value = false
        Haptic.success()
        true
    } catch (e: Exception) {
        SettingsToaster.error("Failed to add")
        false
    }
}
