package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** The Apps tab: the installed apps, the opened one's webhooks and removal, and the first-party catalog. */
@Composable
fun AppsSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val model = remember { AppsModel() }
    val creating = remember { mutableStateOf(false) }
    val openInstall = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { model.load() }

    val open = openInstall.value?.let { model.app(it) }
    SettingsPage("Apps", anchor) {
        SettingsSection("Installed") { AppsSettingsScreenColumnContent(model, creating, openInstall) }
        if (open != null) {
            val id = open["installId"].str
            val name = open["name"].str
            SettingsSection(name) {
                SettingsButton("Remove $name", kind = SettingsButtonKind.Destructive, busy = model.busy) {
                    scope.launch { appDetailDelete(model, id, name); openInstall.value = null; model.load() }
                }
            }
        }
        if (model.firstParty.isNotEmpty()) {
            SettingsSection("Apps by us") { AppsSettingsSectionContent(model, scope, openInstall) }
        }
    }
}
