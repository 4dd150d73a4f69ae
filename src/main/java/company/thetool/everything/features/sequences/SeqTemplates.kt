package company.thetool.everything.features.sequences

/** Step types that carry message templates, and the template fields of each type. */
object SeqTemplates {
    /**
     * fields() still returns ["message"] for types outside this set, so check membership here
     * before reading template fields.
     */
    val templateTypes: Set<String> = setOf(
        "send_email", "manual_email", "reply_email", "manual_reply_email",
        "linkedin_connect", "linkedin_message", "linkedin_inmail", "linkedin_voice_note", "linkedin_video",
        "send_whatsapp", "manual_whatsapp", "whatsapp_voice_note", "whatsapp_video",
        "send_sms", "send_message",
    )

    /** Template fields for a step type. */
    fun fields(type: String): List<String> = when (type) {
        in setOf("send_email", "manual_email", "reply_email", "manual_reply_email") -> listOf("subject", "body")
        "linkedin_connect" -> listOf("connection_note")
        else -> listOf("message")
    }
}
