/*
 * Holds a fixed table of task types, keyed by type string, each with a display label and a
 * channel, plus a separate display order. Lookups go through info, which returns the registered
 * entry or builds a fallback for an unregistered type, so callers always get a TaskTypeInfo. In
 * the fallback, "follow_up" becomes label "Follow Up" with channel "other".
 */
package company.thetool.everything.features.tasks

/**
 * The task-type registry: every known type with its label and channel.
 */
object TaskTypes {

    /**
     * associate keeps the last entry for a repeated key. The manual types and the two post types
     * are registered here but missing from order, so anything iterating order skips them.
     */
    val all: Map<String, TaskTypeInfo> = listOf(
        Triple("send_email", "New Email", "email"),
        Triple("manual_email", "New Email (Manual)", "email"),
        Triple("reply_email", "Reply Email", "email"),
        Triple("manual_reply_email", "Reply Email (Manual)", "email"),
        Triple("linkedin_connect", "LinkedIn Connection", "linkedin"),
        Triple("linkedin_message", "LinkedIn Message", "linkedin"),
        Triple("linkedin_inmail", "LinkedIn InMail", "linkedin"),
        Triple("linkedin_voice_note", "LinkedIn Voice Note", "linkedin"),
        Triple("linkedin_video", "LinkedIn Video", "linkedin"),
        Triple("linkedin_post_comment", "Comment on Post", "linkedin"),
        Triple("linkedin_post_react", "React to Post", "linkedin"),
        Triple("send_whatsapp", "WhatsApp Message", "whatsapp"),
        Triple("manual_whatsapp", "WhatsApp (Manual)", "whatsapp"),
        Triple("whatsapp_voice_note", "WhatsApp Voice Note", "whatsapp"),
        Triple("whatsapp_video", "WhatsApp Video", "whatsapp"),
        Triple("send_sms", "Send SMS", "phone"),
        Triple("send_message", "Send iMessage/SMS", "phone"),
        Triple("call", "Call", "phone"),
        Triple("custom", "Custom Task", "other"),
    ).associate { (value, label, channel) -> value to TaskTypeInfo(value, label, channel) }

    /** Task types in display order. */
    val order: List<String> = listOf(
        "send_email",
        "reply_email",
        "linkedin_connect",
        "linkedin_message",
        "linkedin_inmail",
        "linkedin_voice_note",
        "linkedin_video",
        "send_whatsapp",
        "whatsapp_voice_note",
        "whatsapp_video",
        "send_message",
        "send_sms",
        "call",
        "custom",
    )

    /** Display info for any task type — unknown types fall back to a title-cased label. */
    fun info(type: String): TaskTypeInfo = all[type]
        ?: TaskTypeInfo(
            value = type,
            label = type.replace('_', ' ').split(' ')
                .joinToString(" ") { word ->
                    word.replaceFirstChar { it.uppercase() }
                },
            channel = "other",
        )
}
