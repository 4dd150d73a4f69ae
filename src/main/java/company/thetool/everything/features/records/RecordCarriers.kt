package company.thetool.everything.features.records

import company.thetool.everything.R
import java.text.Normalizer

/** Carrier/ISP brand matching for phone numbers — pure, named carriers only. */
object RecordCarriers {
    /** The carrier's brand mark for a code from [brand], or null when there is none. */
    fun drawable(brand: String?): Int? = when (brand) {
        "att" -> R.drawable.carrier_att
        "verizon" -> R.drawable.carrier_verizon
        "tmobile" -> R.drawable.carrier_tmobile
        "uscellular" -> R.drawable.carrier_uscellular
        "comcast" -> R.drawable.carrier_comcast
        "charter" -> R.drawable.carrier_charter
        "google" -> R.drawable.carrier_google
        "cellcom" -> R.drawable.carrier_cellcom
        "partner" -> R.drawable.carrier_partner
        "golan" -> R.drawable.carrier_golan
        "pelephone" -> R.drawable.carrier_pelephone
        "hotmobile" -> R.drawable.carrier_hotmobile
        "vodafone" -> R.drawable.carrier_vodafone
        "ee" -> R.drawable.carrier_ee
        "o2" -> R.drawable.carrier_o2
        "orange" -> R.drawable.carrier_orange
        else -> null
    }

    /** Checked in order; the first match wins (e.g. "orange israel" maps to partner before the bare "orange"). */
    private val patterns: List<Pair<String, String>> = listOf(
        "cingular|at\\s*&?\\s*t|\\batt\\b" to "att",
        "\\bcellco\\b|verizon" to "verizon",
        "t-?mobile|metropcs|metro by" to "tmobile",
        "us\\s*cellular|united states cellular" to "uscellular",
        "comcast|xfinity" to "comcast",
        "charter|spectrum" to "charter",
        "google (voice|fi)|grand central" to "google",
        "cellcom" to "cellcom",
        "partner|orange israel" to "partner",
        "golan" to "golan",
        "pelephone" to "pelephone",
        "hot\\s*-?\\s*mobile|\\bmirs\\b" to "hotmobile",
        "vodafone" to "vodafone",
        "\\bee\\b|everything everywhere" to "ee",
        "\\bo2\\b|telefonica" to "o2",
        "\\bthree\\b|\\bh3g\\b" to "three",
        "orange" to "orange",
    )

    /**
     * A carrier/ISP code (`att`/`verizon`/…) when [raw] names one of the known carriers, `other` for an
     * unrecognized name, and `null` when [raw] is blank (after stripping accents).
     */
    fun brand(raw: String): String? {
        // Trim first so a whitespace-only name yields null, then NFD-split accented letters and
        // drop the combining marks so patterns match plain ASCII, e.g. "Télécom" becomes
        // "Telecom".
        val s = Normalizer.normalize(raw.trim(), Normalizer.Form.NFD).replace(Regex("\\p{M}"), "")
        // Blank input stays null, apart from "other", which marks a named but unrecognized
        // carrier.
        if (s.isEmpty()) return null
        // Case-insensitive and in list order, first hit wins: "AT&T Wireless" gives "att". Word
        // boundaries keep short codes like "ee" from matching inside longer words.
        return patterns.firstOrNull { Regex(it.first, RegexOption.IGNORE_CASE).containsMatchIn(s) }?.second ?: "other"
    }
}
