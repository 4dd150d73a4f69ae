/*
 * Shows the Forms settings page: it loads the form defaults and Slack status once, then each
 * toggle or recipient change goes through patch, which updates defaults at once and saves one
 * setting at a time.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope

/** The Forms tab: the defaults a new form starts with, its submission notices by email and Slack. */
@Composable
fun FormsSettingsScreen(anchor: String?) {
    val scope = rememberCoroutineScope()
    // Starts as SJ.NULL, so reads like d["notify_email"] work before the load.
    val defaults = remember { mutableStateOf(SJ.NULL) }
    val slackConnected = remember { mutableStateOf(false) }
    val emailDraft = remember { mutableStateOf("") }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        loadFormsSettings(this, defaults, slackConnected)
        // Set only after loadFormsSettings returns, so the section shows loading until then.
        loaded.value = true
    }

    val d = defaults.value
    SettingsPage("Forms", anchor) {
        SettingsSection("New submissions", "The defaults every new form starts with.", loading = !loaded.value) {
            SettingsToggleRow("Email me new submissions", checked = d["notify_email"].isTrue,
                onCheckedChange = { patch(scope, defaults, mapOf("notify_email" to it)) })
            // The recipient list is rebuilt from notify_email_to on each recomposition, so it
            // follows every patch and rollback.
            FormsSettingsColumn(d, d["notify_email_to"].array.map { it.str }, scope, defaults, emailDraft)
            // The Slack toggle appears only once Slack is reported connected.
            if (slackConnected.value) {
                SettingsToggleRow("Post new submissions to Slack", checked = d["notify_slack"].isTrue,
                    onCheckedChange = { patch(scope, defaults, mapOf("notify_slack" to it)) })
            }
        }
    }
}
