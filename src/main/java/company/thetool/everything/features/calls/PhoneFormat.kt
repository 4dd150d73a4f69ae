package company.thetool.everything.features.calls

/** Phone numbers for display: E.164 numbers grouped by country, and the country's flag. */
object PhoneFormat {
    /** Dial codes and their regions, longest codes first so a shorter prefix never wins. */
    private val codes = listOf(
        "358" to "FI", "351" to "PT", "353" to "IE", "420" to "CZ", "972" to "IL", "971" to "AE",
        "44" to "GB", "61" to "AU", "49" to "DE", "33" to "FR", "39" to "IT", "34" to "ES",
        "31" to "NL", "32" to "BE", "41" to "CH", "43" to "AT", "46" to "SE", "47" to "NO",
        "45" to "DK", "48" to "PL", "91" to "IN", "81" to "JP", "65" to "SG", "64" to "NZ",
        "52" to "MX", "55" to "BR", "27" to "ZA", "1" to "US",
    )

    private fun country(phone: String): Pair<String, String>? {
        val compact = phone.filter { it !in " -()." }
        if (!compact.startsWith("+")) return null
        return codes.firstOrNull { compact.drop(1).startsWith(it.first) }
    }

    /** "+14155550100" reads "+1 (415) 555-0100"; numbers without a known code pass through. */
    fun display(phone: String): String {
        val (dial, region) = country(phone) ?: return phone
        val national = phone.filter { it.isDigit() }.drop(dial.length)
        val grouped = when {
            region == "US" && national.length == 10 ->
                "(${national.substring(0, 3)}) ${national.substring(3, 6)}-${national.substring(6)}"
            national.length > 6 -> national.chunked(3).let { c ->
                // The last group takes a leftover single digit, so no group stands alone.
                if (c.last().length == 1 && c.size > 1) c.dropLast(2) + (c[c.size - 2] + c.last()) else c
            }.joinToString(" ")
            else -> national
        }
        return "+$dial $grouped"
    }

    /** The regional-indicator flag of the number's country, or null when it has none. */
    fun flag(phone: String): String? =
        country(phone)?.second?.map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }?.joinToString("")
}
