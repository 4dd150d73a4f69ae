/*
 * Connects an app by slug and opens the resulting install.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.MutableState

internal suspend fun connectApp(model: AppsModel, slug: String, openInstall: MutableState<String?>) {
    val id = model.connect(slug)
    // A null id leaves openInstall unchanged.
    if (id != null) openInstall.value = id
}
