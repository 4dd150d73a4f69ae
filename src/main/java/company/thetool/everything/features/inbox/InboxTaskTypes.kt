/*
 * Maps task-type keys to display labels and icons: labels come from the ordered key/label pairs,
 * and icons come from substring and exact key matches.
 */
package company.thetool.everything.features.inbox

import company.thetool.everything.ui.kit.Icon

/** Human labels for task types, in display order. */
object InboxTaskTypes {
    /**
     * The pair order is the display order; keys not listed here still get a generated label.
     */
    val order = listOf(
        "send_email" to "New Email",
        "reply_email" to "Reply Email",
        "linkedin_connect" to "LinkedIn Connection",
        "linkedin_message" to "LinkedIn Message",
        "linkedin_inmail" to "LinkedIn InMail",
        "linkedin_voice_note" to "LinkedIn Voice Note",
        "linkedin_video" to "LinkedIn Video",
        "send_whatsapp" to "WhatsApp Message",
        "whatsapp_voice_note" to "WhatsApp Voice Note",
        "whatsapp_video" to "WhatsApp Video",
        "send_message" to "Send iMessage/SMS",
        "send_sms" to "Send SMS",
        "call" to "Call",
        "custom" to "Custom Task",
    )
    /**
     * Unknown keys fall back to their own text, so "follow_up" becomes "Follow up".
     */
    fun label(t: String) = order.firstOrNull { it.first == t }?.second
        ?: t.replace("_", " ").replaceFirstChar { it.uppercase() }

    /** Icon for a task type. */
    fun icon(t: String) = when {
        // Checks run top-down, so any key containing "email" gets the mail icon before the other
        // rules; anything unmatched gets the check icon.
        t.contains("email") -> Icon.mail
        t.contains("linkedin") -> Icon.brandLinkedin
        t.contains("whatsapp") -> Icon.brandWhatsapp
        t == "send_message" || t == "send_sms" -> Icon.message
        t == "call" -> Icon.phone
        else -> Icon.check
    }
}
