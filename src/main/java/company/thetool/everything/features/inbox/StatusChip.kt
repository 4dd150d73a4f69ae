/*
 * Draws a conversation's status as a small dot followed by its label.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable

@Composable
internal fun StatusChip(statuses: List<InboxStatus>, convo: InboxConversation) {
    // If no status has this id, statusDot gets a null color.
    val status = statuses.firstOrNull { it.id == convo.statusId }
    StatusDotSmall(statusDot(status?.color))
    ChipText(InboxStatusBook.label(convo.statusId))
}
