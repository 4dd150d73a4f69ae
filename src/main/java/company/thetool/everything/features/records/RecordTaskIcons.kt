/*
 * Maps a task type string to an icon in two styles: tile gives branded card tiles and icon gives
 * smaller inline glyphs. Each when checks its cases in order, and null or unknown types fall back
 * to a generic task icon.
 */
package company.thetool.everything.features.records

import company.thetool.everything.ui.kit.Icon

/** Task card icons on records. */
object RecordTaskIcons {
  fun tile(value: String?): Icon =
      when {
        value == "send_email" || value == "reply_email" -> Icon.brandGmail
        value == "call" -> Icon.brandCall
        value?.startsWith("linkedin") == true -> Icon.brandLinkedin
        // "send_whatsapp" is matched by name because it does not start with "whatsapp".
        value?.startsWith("whatsapp") == true || value == "send_whatsapp" -> Icon.brandWhatsapp
        value == "send_message" -> Icon.brandImessage
        value == "send_sms" -> Icon.brandSms
        else -> Icon.tileTasks
      }

  fun icon(value: String?): Icon =
      when {
        value == "send_email" || value == "reply_email" -> Icon.mail
        value == "call" -> Icon.phone
        value?.startsWith("linkedin") == true -> Icon.brandLinkedin
        value?.startsWith("whatsapp") == true || value == "send_whatsapp" -> Icon.brandWhatsapp
        // Unlike tile, iMessage and SMS tasks share one glyph here.
        value == "send_message" || value == "send_sms" -> Icon.brandSms
        else -> Icon.navTasks
      }
}
