/*
 * Formats partner figures for display: compact number strings, dollar amounts rounded to whole
 * units, and readable labels for known sales-role codes.
 */
package company.thetool.everything.features.support

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

internal object PartnerFormat {
    /** Compact number — 12.4K / 8.1M. */
    fun num(n: Double): String = when {
        n.isInfinite() || n.isNaN() -> "0"
        abs(n) >= 1_000_000 -> "%.1fM".format(Locale.US, n / 1_000_000)
        // Between 10,000 and a million, e.g. 12400 gives 12.4K; Locale.US keeps the decimal point
        // a dot.
        abs(n) >= 10_000 -> "%.1fK".format(Locale.US, n / 1_000)
        else -> SupportFormat.grouped(n)
    }

    fun money(n: Double): String = "$" + num(round(n))

    fun role(role: String?, plural: Boolean = false): String? = when {
        role.isNullOrEmpty() -> null
        role == "intros" -> if (plural) "intros only" else "Intros only"
        role == "full_sales" -> if (plural) "full sales" else "Full sales process"
        else -> role
    }
}
