package company.thetool.everything.features.agent

import company.thetool.everything.ui.kit.Icon

/**
 * The channels a draft can be delivered on.
 *
 * The wire format is a lowercase string, but the input may vary in case, spacing and dashes,
 * so it's normalised here, once, in [parse].
 *
 * A channel we don't recognise is not an error: [parse] returns null.
 */
enum class AgentDraftChannel(val raw: String) {
    LinkedIn("linkedin"),
    LinkedInConnect("linkedin_connect"),
    WhatsApp("whatsapp"),
    IMessage("imessage"),
    Sms("sms"),
    X("x"),
    Reddit("reddit"),
    Slack("slack");

    val label: String
        get() = when (this) {
            LinkedIn -> "LinkedIn message"
            LinkedInConnect -> "LinkedIn connection note"
            WhatsApp -> "WhatsApp"
            IMessage -> "iMessage"
            Sms -> "SMS"
            X -> "X message"
            Reddit -> "Reddit message"
            Slack -> "Slack"
        }

    /** The brand mark drawn beside the label. */
    val glyph: String
        get() = if (this == LinkedInConnect) "linkedin" else raw

    /** Maximum length of a draft on this channel, or null when there is none. */
    val limit: Int?
        get() = if (this == LinkedInConnect) 300 else null

    companion object {
        fun parse(raw: String?): AgentDraftChannel? {
            if (raw == null) return null
            // For example, "  LinkedIn - Connect" trims and lowercases, and the " - " run becomes
            // one underscore, giving "linkedin_connect".
            val key = raw.trim().lowercase().replace(Regex("[\\s-]+"), "_")
            // Aliases are checked before raw values; an unmatched key returns null.
            return when (key) {
                "connect", "linkedin_connection", "connection_note" -> LinkedInConnect
                // Generic texting names map to iMessage.
                "text", "messages" -> IMessage
                else -> entries.firstOrNull { it.raw == key }
            }
        }

        /**
         * Keyed by glyph strings, not raw. Any unmatched string, "linkedin_connect" included, gets
         * the Gmail icon.
         */
        fun icon(channel: String): Icon = when (channel) {
            "slack" -> Icon.brandSlack
            "whatsapp" -> Icon.brandWhatsapp
            "imessage" -> Icon.brandImessage
            "sms" -> Icon.brandSms
            "x" -> Icon.brandX
            "reddit" -> Icon.brandReddit
            "linkedin" -> Icon.brandLinkedin
            "chat" -> Icon.brandChat
            else -> Icon.brandGmail
        }
    }
}
