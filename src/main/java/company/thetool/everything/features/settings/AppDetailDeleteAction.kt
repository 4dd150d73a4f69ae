/*
 * Removes an installed app and reports the outcome as a toast.
 */
package company.thetool.everything.features.settings

internal suspend fun appDetailDelete(model: AppsModel, installId: String, name: String) {
    val r = model.call(installId, "", "DELETE")
    // Any non-null result counts as success.
    if (r != null) SettingsToaster.success("$name removed") else SettingsToaster.error("Could not remove $name")
}
