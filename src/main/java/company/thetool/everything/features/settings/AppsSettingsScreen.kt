package company.thetool.everything.features.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

/** The Apps tab: the installed apps, the opened one's bot name and interactivity URL, its webhooks (its list, each one's channel and routes, a new one's signing secret), its event subscriptions, its commands, its API tokens and removal, and the first-party catalog. */
@Composable
fun AppsSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    val model = remember { AppsModel() }
    val creating = remember { mutableStateOf(false) }
    val openInstall = remember { mutableStateOf<String?>(null) }
    val addingHook = remember { mutableStateOf(false) }
    val hookChannel = remember { mutableStateOf("") }
    val hookPreset = remember { mutableStateOf("auto") }
    val hookSecret = remember { mutableStateOf("") }
    val freshHook = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val tokens = remember { mutableStateOf<List<SJ>>(emptyList()) }
    val freshToken = remember { mutableStateOf<String?>(null) }
    val addingSub = remember { mutableStateOf(false) }
    val subUrl = remember { mutableStateOf("") }
    val subEvents = remember { mutableStateOf<List<String>>(emptyList()) }
    val subSecret = remember { mutableStateOf("") }
    val addingCommand = remember { mutableStateOf(false) }
    val command = remember { mutableStateOf("") }
    val commandUrl = remember { mutableStateOf("") }
    val commandDescription = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { loadApps(model); model.loadChannels() }
    LaunchedEffect(openInstall.value) { openInstall.value?.let { tokensSectionLoad(it, tokens) }; freshToken.value = null; freshHook.value = null; subSecret.value = "" }

    val open = openInstall.value?.let { model.app(it) }
    SettingsPage("Apps", anchor) {
        SettingsSection("Installed") { AppsSettingsScreenColumnContent(model, creating, openInstall) }
        if (open != null) {
            val id = open["installId"].str
            val name = open["name"].str
            SettingsSection(name) {
                val botName = remember(id) { mutableStateOf(open["botName"].text ?: "") }
                val interactivityUrl = remember(id) { mutableStateOf(open["interactivityUrl"].text ?: "") }
                SettingsField("Bot name", botName.value, { botName.value = it }, name)
                SettingsField("Interactivity URL", interactivityUrl.value, { interactivityUrl.value = it }, "https://your-app.example.com/interactivity")
                SettingsButton("Save", busy = model.busy) { scope.launch { saveIdentity(model, open, botName, interactivityUrl) } }
                SettingsButton("Remove $name", kind = SettingsButtonKind.Destructive, busy = model.busy) {
                    scope.launch { appDetailDelete(model, id, name); openInstall.value = null; loadApps(model) }
                }
            }
            SettingsSection("Webhooks") {
                for (hook in open["webhooks"].array) {
                    val usage = hook["lastUsedAt"].text?.let { "Last used ${it.take(10)}" } ?: "Not used yet"
                    WebhookRow(hook, hook["id"].str, model, scope, id, usage)
                }
                // A new webhook's URL shows in its row; its signing secret is shown once, here.
                freshHook.value?.second?.let { AppsCopyField(it, secret = true) }
                if (addingHook.value) WebhookForm(model, hookChannel, hookPreset, hookSecret, scope, id, freshHook, addingHook)
                else SettingsButton("Add webhook", kind = SettingsButtonKind.Outline) { addingHook.value = true }
            }
            SettingsSection("Event subscriptions") {
                for (sub in open["subscriptions"].array) {
                    DeletableRow("Delete subscription", model.busy, { scope.launch { deleteSubscription(model, id, sub) } }) {
                        MSText("${sub["requestUrl"].str} · ${describeEvents(sub["eventTypes"].array.map { it.str })}")
                    }
                }
                subSecret.value.takeIf { it.isNotEmpty() }?.let { SubscriptionsSecretContent(it, subSecret.clearable())(this) }
                AnimatedVisibility(addingSub.value) { SubscriptionsVisibilityContent(subUrl, subEvents, model, scope, id, subSecret, addingSub)(this) }
                if (!addingSub.value) SettingsButton("Add subscription", kind = SettingsButtonKind.Outline) { addingSub.value = true }
            }
            SettingsSection("Commands") {
                for (c in open["commands"].array) {
                    MSText(listOfNotNull(c["command"].text, c["description"].text).joinToString(" · "))
                }
                if (addingCommand.value) {
                    SettingsField("Command", command.value, { command.value = it }, "/deploy")
                    SettingsField("Request URL", commandUrl.value, { commandUrl.value = it }, "https://your-app.example.com/commands")
                    SettingsField("Description", commandDescription.value, { commandDescription.value = it }, "What it does")
                    SettingsButtonRow {
                        SettingsButton("Add command", busy = model.busy) {
                            scope.launch { submitCommand(model, id, command, commandUrl, commandDescription, addingCommand) }
                        }
                        SettingsButton("Cancel", kind = SettingsButtonKind.Ghost) { addingCommand.value = false }
                    }
                } else {
                    SettingsButton("New command", kind = SettingsButtonKind.Outline) { addingCommand.value = true }
                }
            }
            SettingsSection("API tokens") {
                for (token in tokens.value) {
                    DeletableRow("Delete token", model.busy, { scope.launch { deleteToken(model, id, token, tokens) } }) {
                        MSText("${token["prefix"].text ?: "Token"}… · ${token["scopes"].array.joinToString(", ") { it.str }}")
                    }
                }
                // A new token is shown once, here.
                freshToken.value?.let { AppsCopyField(it, secret = true) }
                SettingsButton("Create token", kind = SettingsButtonKind.Outline, busy = model.busy) {
                    scope.launch { createToken(model, id, freshToken, tokens) }
                }
            }
        }
        if (model.firstParty.isNotEmpty()) {
            SettingsSection("Apps by us") { AppsSettingsSectionContent(model, scope, openInstall) }
        }
    }
}
