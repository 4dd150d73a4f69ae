/*
 * Shows a Slack channel picker when the model reports a connected account, and a connect prompt
 * otherwise. Opening the picker launches channel loading in the given scope. Choosing a channel
 * patches its id and its looked-up name together.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Slack account + channel picker + invited-channel readout. */
@Composable
fun SlackSectionContent(
    model: WCModel,
    settings: SJ,
    connect: () -> Unit,
    scope: CoroutineScope,
) {
    if (model.slackConnected) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The saved id and name go to slackOptions along with the loaded list. The placeholder
            // switches to a loading text while the model is fetching channels.
            WCSelectField(
                options = slackOptions(
                    model.slackChannels,
                    settings["slack_channel_id"].text,
                    settings["slack_channel_name"].text,
                ),
                selectedId = settings["slack_channel_id"].text.orEmpty(),
                placeholder = if (model.slackChannelsLoading) "Loading channels…" else "Select a Slack channel",
                noun = "channel",
                onOpen = { scope.launch { model.loadSlackChannels() } },
                onSelect = { id ->
                    val name = model.slackChannels.orEmpty().find { it.id == id }?.name
                    scope.launch { selectSlackChannel(model, id, name) }
                },
            )
            // The invited note appears only once a channel name has been saved.
            settings["slack_channel_name"].text?.let { InvitedNote(it) }
        }
    } else {
        // The connect callback is passed through unchanged.
        SlackNotConnected(connect)
    }
}

/** Stores the chosen channel's id and name. */
private suspend fun selectSlackChannel(model: WCModel, id: String, name: String?) {
    // Id and name go in one patch so they are stored together. The name is null when the chosen id
    // was not found in the loaded channel list.
    model.patch(mapOf("slack_channel_id" to id, "slack_channel_name" to name))
}
