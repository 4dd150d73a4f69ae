/*
 * Saves the chosen category source for Finance by marking a save in progress, patching the Mercury
 * settings, reloading status through load, and showing either a success toast or the error.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun saveSource(
    id: String,
    savingSource: MutableState<Boolean>,
    status: MutableState<SettingsJson?>,
) {
    savingSource.value = true
    try {
        SettingsHTTP.patch("/api/finance/mercury/settings", mapOf("category_source" to id))
        load(status)
        // Any id other than "mercury" gets the Everything message.
        SettingsToaster.success(
            if (id == "mercury") "Finance now uses Mercury's categories"
            else "Finance now uses Everything's categories",
        )
    } catch (e: Exception) {
        SettingsToaster.error(e, "Could not save that")
    }
    // Cleared after either outcome, which re-enables the chips in SourceChoiceRow.
    savingSource.value = false
}
