/*
 * Lists every task type with its display label, in a fixed order. forEntity gives people all types
 * and other entities only call, email and custom. label falls back to prettifying the raw value.
 */
package company.thetool.everything.features.records

/** All task types with their display labels. */
object RecordTaskTypes {
  val all: List<Pair<String, String>> =
      listOf(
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

  fun forEntity(entity: RecordEntity): List<Pair<String, String>> =
      if (entity == RecordEntity.Person) all
      else all.filter { it.first in setOf("call", "send_email", "custom") }

  /**
   * An unknown "follow_up" becomes "Follow Up", and null becomes "Task".
   */
  fun label(value: String?): String =
      all.firstOrNull { it.first == value }?.second
          ?: (value ?: "Task").replace('_', ' ').split(' ').joinToString(" ") { it.replaceFirstChar { c -> c.uppercase() } }
}
