/*
 * Maps a conversation's channel to the composer options it allows. `of` picks a preset of flags
 * for that channel, then sets followUp separately from the conversation's contact and its
 * follow-up channel.
 */
package company.thetool.everything.features.inbox

// Composer features available for a conversation, derived from its channel.
data class InboxComposerCaps(
    val attach: Boolean = false,
    val gif: Boolean = false,
    val voice: Boolean = false,
    val video: Boolean = false,
    val schedule: Boolean = false,
    val emoji: Boolean = false,
    val recipients: Boolean = false,
    val followUp: Boolean = false,
) {
    companion object {
        fun of(c: InboxConversation): InboxComposerCaps {
            // A channel not listed here falls to else, which leaves every flag false.
            val base = when (c.channel) {
                InboxChannel.Whatsapp, InboxChannel.Imessage, InboxChannel.Messages,
                InboxChannel.Slack, InboxChannel.Linkedin -> InboxComposerCaps(
                    attach = true, gif = true, voice = true, video = true, schedule = true)
                InboxChannel.Chat -> InboxComposerCaps(attach = true, gif = true, voice = true)
                InboxChannel.Email -> InboxComposerCaps(
                    attach = true, video = true, schedule = true, recipients = true, gif = true)
                InboxChannel.X -> InboxComposerCaps(attach = true, gif = true, emoji = true)
                InboxChannel.Reddit -> InboxComposerCaps(emoji = true)
                else -> InboxComposerCaps()
            }
            // Follow-up needs a contact. For example, a Slack conversation with a null contactId
            // still gets Slack's preset flags, but followUp is false.
            val fuOk = c.contactId != null &&
                InboxComposerTools.followUpChannel(c) in InboxFollowUp.channels
            // copy keeps the preset's flags and replaces only followUp.
            return base.copy(followUp = fuOk)
        }
    }
}
