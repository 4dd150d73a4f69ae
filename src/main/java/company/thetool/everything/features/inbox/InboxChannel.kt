/*
 * Maps stored channel strings to enum entries and derives display text, icons and bus names from
 * each entry. Parsing goes through of, which falls back to Unknown. The provider argument only
 * changes Email's label and icon.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Icon

/** The channel a conversation belongs to. Drives icons and labels. */
enum class InboxChannel(val raw: String) {
    Email("email"), Linkedin("linkedin"), LinkedinComments("linkedin_comments"),
    Whatsapp("whatsapp"), Sms("sms"), Imessage("imessage"), Messages("messages"),
    Slack("slack"), Chat("chat"), X("x"), Reddit("reddit"), Unknown("unknown");

    fun label(provider: String? = null): String = when (this) {
        // Any provider other than "outlook", including null, falls back to Gmail.
        Email -> if (provider == "outlook") "Outlook" else "Gmail"
        Linkedin -> "LinkedIn"
        LinkedinComments -> "LinkedIn Comments"
        Whatsapp -> "WhatsApp"
        Sms -> "SMS"
        Imessage -> "iMessage"
        Messages -> "iMessage/SMS"
        Slack -> "Slack"
        Chat -> "Chat"
        X -> "X"
        Reddit -> "Reddit"
        Unknown -> "Message"
    }

    fun icon(provider: String? = null): Icon = when (this) {
        Email -> if (provider == "outlook") Icon.brandOutlook else Icon.brandGmail
        Linkedin, LinkedinComments -> Icon.brandLinkedin
        Whatsapp -> Icon.brandWhatsapp
        Sms -> Icon.brandSms
        Imessage, Messages -> Icon.brandImessage
        Slack -> Icon.brandSlack
        Chat, Unknown -> Icon.brandChat
        X -> Icon.brandX
        Reddit -> Icon.brandReddit
    }

    /** The bus entity for this channel, or null if it has none. */
    val busEntity: String?
        get() = when (this) {
            Linkedin -> "linkedin"
            Whatsapp -> "whatsapp"
            Sms -> "sms"
            // Both message channels share one entity; Email, LinkedinComments, Reddit and Unknown
            // have none.
            Imessage, Messages -> "imessage"
            Slack -> "slack"
            Chat -> "chat"
            X -> "x"
            else -> null
        }

    /**
     * True for the three phone-message channels, including Sms, which has its own bus entity.
     */
    val isMessages: Boolean get() = this == Imessage || this == Messages || this == Sms

    companion object {
        /**
         * Exact, case-sensitive match on raw: "Email" or null both yield Unknown.
         */
        fun of(raw: String?): InboxChannel = entries.firstOrNull { it.raw == raw } ?: Unknown
    }
}
