/*
 * Renders a settings section that routes one channel's chats to Slack, reading the current choice
 * from the JSON node sj and the connection state and channel list from model. When Slack is not
 * connected, it shows a tappable prompt that calls onConnect. Otherwise it builds picker options
 * with a sentinel "__default__" entry first, followed by the slackOptions result. Picks are
 * reported through onChannelChange as an id and name map, where both null means the default. The
 * picker's refresh callback launches model.syncSlackChannels.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlinx.coroutines.launch

// Draws the Slack channel block: a label, then either a connect prompt or a
// channel picker followed by a note about the invited channel.
@Composable
fun ChannelSlackBlock(
    sj: JsonNode,
    model: WCModel,
    onConnect: () -> Unit,
    onChannelChange: (Map<String, Any?>) -> Unit,
) {
    // The scope is tied to this composition, so a sync launched from the picker is cancelled when
    // the block leaves the screen.
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        WCLabel("Slack channel", SettingsIconSet.hash)
        if (!model.slackConnected) {
            Text(
                buildAnnotatedString {
                    append("Connect Slack in ")
                    // Only this word is underlined, but the tap modifier makes the whole text call
                    // onConnect.
                    withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append("integrations") }
                    append(" to route this channel's chats to Slack.")
                },
                modifier = Modifier.tap { onConnect() },
                style = Type.sans(12.sp, color = Palette.secondary),
            )
        } else {
            SettingsNote("Where new ${sj["name"].str} chats land in Slack. Leave on the default to share the same channel as your other chats, or pick a dedicated one.", 12)
            val defaultName = model.settings?.get("slack_channel_name")?.text
            // For example, a stored name "general" gives "Default (#general)".
            val defaultLabel = if (defaultName != null) "Default (#$defaultName)" else "Default channel"
            val options = listOf(
                PickerOption("__default__", defaultLabel)
            ) + slackOptions(model.slackChannels, sj["slack_channel_id"].text, sj["slack_channel_name"].text)
            // A missing id selects the sentinel, so this string must match the first option and
            // the check in the change handler.
            val selected = sj["slack_channel_id"].text ?: "__default__"
            WCSelectField(
                options,
                selected,
                if (model.slackChannelsLoading) "Loading channels…" else "Select a Slack channel",
                "channel",
                { scope.launch { model.syncSlackChannels() } },
                { id ->
                    if (id == "__default__") {
                        // Both keys are cleared to null rather than storing the sentinel.
                        onChannelChange(mapOf("slack_channel_id" to null, "slack_channel_name" to null))
                    } else {
                        // If channels are not loaded or the id is absent, the name is sent as
                        // null.
                        val name = model.slackChannels?.firstOrNull { it.id == id }?.name
                        onChannelChange(mapOf("slack_channel_id" to id, "slack_channel_name" to name))
                    }
                },
            )
            // The note appears only when sj holds a channel name, so it is hidden for the default
            // choice.
            sj["slack_channel_name"].text?.let { InvitedNote(it) }
        }
    }
}
