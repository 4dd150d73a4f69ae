/*
 * Shows a conversation's channel as a 14 dp icon followed by its label, both picked from the
 * channel and the email provider.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.IconView

@Composable
internal fun ChannelChip(convo: InboxConversation) {
    IconView(convo.channel.icon(convo.emailProvider), size = 14.dp)
    ChipText(convo.channel.label(convo.emailProvider))
}
