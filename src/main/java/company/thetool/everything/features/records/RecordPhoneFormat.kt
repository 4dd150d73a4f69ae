package company.thetool.everything.features.records

/** E.164-ish phone normalization. */
object RecordPhoneFormat {
    /** Normalizes a phone string to E.164-ish (`+` + digits); `null` when it has too few digits. */
    fun e164(raw: String): String? {
        val digits = raw.filter(Char::isDigit)
        if (digits.length < 6) return null
        if (raw.trim().startsWith("+")) return "+$digits"
        // A ten-digit number with no leading + gets country code 1. For example, "(555) 123-4567"
        // becomes "+15551234567".
        if (digits.length == 10) return "+1$digits"
        return "+$digits"
    }
}
