/*
 * Turns a stored phone string into a display form. country() strips separators, requires a leading
 * plus and picks a dial code from countries; display() removes that code's digits and regroups the
 * national part by country and length. flag() turns a two-letter code into a flag emoji. "US" and
 * "CA" share "1", and the stable sort keeps "US" first.
 */
package company.thetool.everything.features.settings

// Formats a stored E.164 phone number as "+<code> <grouped-national>" for the
// profile row. Country codes are matched longest-first.
object ProfilePhoneFormat {
    val countries = listOf(
        "US" to "1", "GB" to "44", "CA" to "1", "AU" to "61", "DE" to "49",
        "FR" to "33", "IT" to "39", "ES" to "34", "NL" to "31", "BE" to "32",
        "CH" to "41", "AT" to "43", "SE" to "46", "NO" to "47", "DK" to "45",
        "FI" to "358", "PT" to "351", "IE" to "353", "PL" to "48", "CZ" to "420",
        "RO" to "40", "HU" to "36", "GR" to "30", "HR" to "385", "BG" to "359",
        "RU" to "7", "UA" to "380", "TR" to "90", "IL" to "972", "AE" to "971",
        "SA" to "966", "QA" to "974", "KW" to "965", "BH" to "973", "OM" to "968",
        "IN" to "91", "CN" to "86", "JP" to "81", "KR" to "82", "SG" to "65",
        "HK" to "852", "TW" to "886", "MY" to "60", "TH" to "66", "PH" to "63",
        "ID" to "62", "VN" to "84", "PK" to "92", "BD" to "880", "LK" to "94",
        "NZ" to "64", "MX" to "52", "BR" to "55", "AR" to "54", "CL" to "56",
        "CO" to "57", "PE" to "51", "ZA" to "27", "NG" to "234", "EG" to "20",
        "KE" to "254", "GH" to "233", "MA" to "212", "TZ" to "255", "IS" to "354",
    )

    fun country(phone: String): Pair<String, String>? {
        val digits = phone.filter { it !in " -()." }
        if (!digits.startsWith("+")) return null
        val body = digits.drop(1)
        // Sorting by code length keeps a longer code ahead of any shorter code it starts with.
        return countries
            .sortedByDescending { it.second.length }
            .firstOrNull { body.startsWith(it.second) }
    }

    /**
     * Each letter is offset from 'A' into the regional-indicator symbols starting at U+1F1E6, so
     * "de" becomes the indicator pair for D and E.
     */
    fun flag(code: String): String =
        code.uppercase().map { Character.toChars(0x1F1E6 + (it - 'A')).concatToString() }.joinToString("")

    /** Display formatting only. Numbers without a known country code pass through unchanged. */
    fun display(phone: String): String {
        val (code, dial) = country(phone) ?: return phone
        // For "+44 20 7946 0958" the digits are "442079460958"; dropping "44" leaves the 10-digit
        // "2079460958", which the GB branch groups as "2079 460958".
        val digits = phone.filter { it.isDigit() }
        var national = digits.drop(dial.length)
        national = when {
            national.length == 10 &&
                (code == "US" || code == "CA") -> with(national) { "(${substring(0, 3)}) ${substring(3, 6)}-${substring(6)}" }
            national.length == 10 && code == "GB" -> groupDigits(national, listOf(4, 6))
            national.length == 9 && code == "FR" -> groupDigits(national, listOf(1, 2, 2, 2, 2))
            // These length-only rules apply to any country the checks above did not match.
            national.length == 7 -> groupDigits(national, listOf(3, 4))
            national.length == 8 -> groupDigits(national, listOf(4, 4))
            national.length == 9 -> groupDigits(national, listOf(2, 3, 4))
            national.length == 10 -> groupDigits(national, listOf(3, 3, 4))
            national.length == 11 -> groupDigits(national, listOf(3, 4, 4))
            else -> national
        }
        return "+$dial $national"
    }

    /**
     * Cuts chunks of the given sizes in turn, and any digits beyond them form one last chunk, so
     * "123456789" with [2, 3, 4] gives "12 345 6789".
     */
    private fun groupDigits(digits: String, sizes: List<Int>): String {
        val chunks = mutableListOf<String>()
        var i = 0
        for (size in sizes) {
            if (i >= digits.length) break
            chunks.add(digits.substring(i, minOf(digits.length, i + size)))
            i += size
        }
        if (i < digits.length) chunks.add(digits.substring(i))
        return chunks.joinToString(" ")
    }
}
