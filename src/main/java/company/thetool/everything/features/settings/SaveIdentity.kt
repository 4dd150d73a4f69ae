/*
 * Sends the bot name and interactivity URL as a PATCH for the app's install id.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

suspend fun saveIdentity(model: AppsModel, app: SJ, botName: MutableState<String>, interactivityUrl: MutableState<String>) {
    val id = app["installId"].str
    // A null result counts as failure, and then no toast is shown.
    val ok = model.call(id, "", "PATCH", mapOf(
        "botName" to botName.value,
        "interactivityUrl" to interactivityUrl.value,
    )) != null
    if (ok) SettingsToaster.success("Saved")
}
