/*
 * Formats money amounts and instants for the finance UI, with US number grouping, the given
 * currency, and the device locale and time zone for dates.
 */
package company.thetool.everything.features.finance

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlin.math.abs

/** Shared formatting for the finance UI. */
object FinFormat {
    fun money(value: Double, currency: String?): String {
        val f = NumberFormat.getCurrencyInstance(Locale.US)
        // A null or empty code becomes USD; an unknown code makes getInstance throw, which
        // runCatching swallows, so the US default currency stays.
        runCatching { f.currency = Currency.getInstance((currency?.ifEmpty { "USD" } ?: "USD").uppercase()) }
        // Amounts of magnitude 100 or more drop cents, e.g. 1234.56 shows as $1,235 and 99.5 as
        // $99.50.
        val digits = if (abs(value) >= 100) 0 else 2
        f.maximumFractionDigits = digits; f.minimumFractionDigits = digits
        return f.format(value)
    }

    fun monthDay(i: Instant): String =
        DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()).format(i.atZone(ZoneId.systemDefault()))

    fun monthDayYear(i: Instant): String =
        DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()).format(i.atZone(ZoneId.systemDefault()))

    fun monthYear(i: Instant): String =
        DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()).format(i.atZone(ZoneId.systemDefault()))

    /** Title-cases each space-separated word for display. */
    fun capitalized(s: String): String = s.split(' ').joinToString(" ") { w ->
        w.lowercase().let { it.replaceFirstChar { c -> c.uppercase() } }
    }
}
