/*
 * Renders the support alert controls: a Slack channel picker and an alert email field. Starting
 * values are read from the support snapshot, while every change goes through patch against the
 * shared settings state. The channel list fills the channels state in the background, and the
 * picker falls back to the saved channel until it arrives. The email is edited in local state and
 * saved only when editing ends.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.PickerOption
import kotlinx.coroutines.CoroutineScope

// ========================= Support =========================

@Composable
internal fun ColumnScope.SupportSettingsSection(
    scope: CoroutineScope,
    support: SJ,
    channels: MutableState<List<SJ>?>,
    settings: MutableState<SJ?>,

    ) {
    SettingsBlock(16.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SupportCallsLabel("Slack channel")
            // Read from support, not settings, so the picker reflects the snapshot this section
            // was composed with.
            val savedSlack = support["stale_alert_slack_channel_id"].text
            // Until the channel list arrives, offer only the saved channel
            val slackOptions = channels.value?.map {
                PickerOption(
                    value = it["id"].str,
                    label = it["name"].str,
                    icon = if (it["isPrivate"].isTrue) Icon.lock else null,
                )
            } ?: savedSlack?.let { listOf(PickerOption(it, it)) } ?: emptyList()
            // Unit as the key runs the load once while the section stays composed; the label below
            // switches from "Loading…" when channels.value turns non-null.
            LaunchedEffect(Unit) { loadSupportChannels(channels) }
            SettingsSelect(
                options = slackOptions,
                selection = savedSlack ?: "",
                label = if (channels.value == null) "Loading…" else "Select a channel",
                placeholder = "channel",
                onSelect = remember(scope) {
                    { value: String ->
                        patch(scope, settings, mapOf("stale_alert_slack_channel_id" to value))
                    }
                },
            )
            // Seeded once from support; later changes to support do not overwrite what the user is
            // typing.
            var email by remember { mutableStateOf(support["stale_alert_email"].text ?: "") }
            // A plain array rather than Compose state, so setting the flag causes no
            // recomposition; it flips on the first keystroke and is never reset.
            val edited = remember { booleanArrayOf(false) }
            // Editing completes on Enter, on the field losing focus, or with the page left while typing.
            val save = remember(scope) {
                {
                    // Only save when the trimmed address differs; an empty one clears the setting
                    val trimmed = email.trim()
                    if (trimmed != (settings.value?.get("stale_alert_email")?.text ?: "")) {
                        patch(
                            scope, settings,
                            mapOf("stale_alert_email" to trimmed.ifEmpty { null })
                        )
                    }
                }
            }
            // On leaving the page, this saves only if the user typed at least once, so merely
            // opening the page never patches.
            DisposableEffect(Unit) { onDispose { if (edited[0]) save() } }
            SettingsField(
                label = "Alert email",
                value = email,
                onValueChange = remember { { value: String -> email = value; edited[0] = true } },
                placeholder = "support-leads@team.example",
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                onSubmit = save,
                onFocusLost = save,
            )
        }
    }
}
