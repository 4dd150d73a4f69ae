package company.thetool.everything.features.sequences

import java.util.Locale

object SeqRate {
    /** normal percentage of part over whole: <0.1% -> 2dp, <1% -> 1dp, else whole, trailing zeros trimmed. "0%" when total is 0. */
    fun format(part: Int, total: Int): String {
        if (total <= 0) return "0%"
        val pct = part.toDouble() / total.toDouble() * 100.0
        if (pct <= 0.0) return "0%"
        if (pct >= 1.0) return "${Math.round(pct)}%"
        val (scaled, factor) = if (pct < 0.1) (Math.round(pct * 100).toDouble() to 100.0) else
            (Math.round(pct * 10).toDouble() to 10.0)
        val value = scaled / factor
        // Nonzero rates that round to zero, such as 1 of 30000 (0.0033%), show as <0.01% rather
        // than 0%.
        if (value <= 0.0) return "<0.01%"
        val formatted = String.format(Locale.US, if (pct < 0.1) "%.2f" else "%.1f", value)
        var s = formatted
        // Strips padding zeros, e.g. 1 of 1001 formats as "0.10" and becomes "0.1".
        while (s.contains('.') && s.endsWith('0')) { s = s.dropLast(1) }
        if (s.endsWith('.')) s = s.dropLast(1)
        return "${s}%"
    }

    /** As format(), but dashes when there's no denominator. */
    fun orDash(part: Int, total: Int): String = if (total <= 0) "-" else format(part, total)

    /** Optionally clamps the numerator to the denominator, then format(). */
    fun capped(num: Int, denom: Int, cap: Boolean = false): String = format(if (cap) minOf(num, denom) else num, denom)
}
