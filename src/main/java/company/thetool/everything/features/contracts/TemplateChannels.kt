package company.thetool.everything.features.contracts

import company.thetool.everything.ui.kit.Icon

/** Maps a template channel id to its icon, falling back to mail. */
object TemplateChannels {
    /**
     * Matching is exact and case-sensitive; unknown or empty ids get the mail icon.
     */
    fun icon(channel: String): Icon = when (channel) {
        "whatsapp" -> Icon.brandWhatsapp
        "linkedin" -> Icon.brandLinkedin
        "sms" -> Icon.brandSms
        else -> Icon.mail
    }
}
