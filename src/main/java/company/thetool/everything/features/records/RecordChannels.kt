package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon
import kotlinx.serialization.json.JsonObject

/** The social/messaging channel registry for the conversations section. */
object RecordChannels {
    /** Canonical channel order for the conversation-lane facet row. */
    val order = listOf(
        "email", "linkedin", "linkedin_comments", "x",
        "reddit", "whatsapp", "messages", "slack", "chat",
    )

    /** A friendlier label than the raw channel string (SMS & iMessage share one lane). */
    fun label(channel: String): String = when (channel) {
        "email" -> "Email"
        "slack" -> "Slack"
        "whatsapp" -> "WhatsApp"
        "linkedin" -> "LinkedIn"
        "linkedin_comments" -> "LinkedIn Comments"
        "reddit" -> "Reddit"
        "x" -> "X"
        "messages" -> "iMessage/SMS"
        "sms" -> "SMS"
        "imessage" -> "iMessage"
        "chat" -> "Chat"
        else -> "Message"
    }

    /** The brand icon for a channel. */
    fun icon(channel: String): Icon = when (channel) {
        "email" -> Icon.brandGmail
        "slack" -> Icon.brandSlack
        "whatsapp" -> Icon.brandWhatsapp
        "linkedin", "linkedin_comments" -> Icon.brandLinkedin
        "reddit" -> Icon.brandReddit
        "x" -> Icon.brandX
        "sms" -> Icon.brandSms
        "messages" -> Icon.brandSms
        "imessage" -> Icon.brandImessage
        "chat" -> Icon.brandChat
        else -> Icon.message
    }

    /** The lane a message belongs to — SMS and iMessage group into "messages". */
    fun key(c: JsonObject): String {
        // A missing channel leaves this null.
        val ch = c.text("channel")
        // "sms" and "imessage" fold into the single "messages" lane listed in [order]. A missing
        // channel becomes "", which [label] shows as "Message" and [icon] draws as the generic
        // message icon.
        return if (ch == "sms" || ch == "imessage") "messages" else ch ?: ""
    }

    /** The badge count a conversation adds when it's unread — read threads add 0, unread threads ≥1. */
    fun unread(c: JsonObject): Int = if (c.flag("is_read")) 0 else maxOf(1, c.intOf("unread_count") ?: 1)
}
