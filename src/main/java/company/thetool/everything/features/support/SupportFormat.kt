/*
 * Formats support data for display using US locale conventions. Strings are parsed to instants and
 * then printed with patterns in the device zone or as relative phrases. The file also formats
 * numbers, cents, currency, chart-axis dollars and title-cased words.
 */
package company.thetool.everything.features.support

import company.thetool.everything.data.Dates

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

object SupportFormat {
    private val us = Locale.US
    /**
     * A getter rather than a stored value, so each call reads the current system zone.
     */
    private val zone get() = ZoneId.systemDefault()

    fun instant(s: String?): Instant? {
        if (s.isNullOrEmpty()) return null
        Dates.parse(s)?.let { return it }
        // Date-only values (yyyy-MM-dd) resolve to the start of that day in the local zone
        if (s.length == 10) return runCatching {
            // An invalid ten-character string yields null instead of throwing.
            LocalDate.parse(s).atStartOfDay(zone).toInstant()
        }.getOrNull()
        return null
    }

    fun format(i: Instant?, pattern: String): String? =
        i?.let { DateTimeFormatter.ofPattern(pattern, us).format(it.atZone(zone)) }

    fun format(s: String?, pattern: String): String? = format(instant(s), pattern)

    fun gb(s: String?): String? = format(s, "dd/MM/yyyy")

    fun relative(s: String?): String = instant(s)?.let { relative(it) } ?: ""

    fun relative(d: Instant): String {
        // Elapsed seconds, positive for past instants and negative for future ones.
        val diff = (Instant.now().toEpochMilli() - d.toEpochMilli()) / 1000.0
        val future = diff < 0
        val secs = abs(diff)
        val mins = secs / 60.0
        val core = when {
            mins < 1 -> "less than a minute"
            mins < 1.5 -> "1 minute"
            mins < 44.5 -> "${mins.roundToInt()} minutes"
            mins < 89.5 -> "about 1 hour"
            // Example: 90 minutes passes the 89.5 cut-off and lands here, and 90 / 60 = 1.5 rounds
            // to about 2 hours.
            mins < 1439.5 -> "about ${(mins / 60.0).roundToInt()} hours"
            mins < 2519.5 -> "1 day"
            mins < 43199.5 -> "${(mins / 1440).roundToInt()} days"
            mins < 86399.5 -> "about 1 month"
            // 525600 minutes is 365 days, and months are counted as 30 days (43200 minutes).
            mins < 525600.0 -> "${(mins / 43200).roundToInt()} months"
            else -> {
                // Example: 800000 minutes truncates to 1, giving about 1 year.
                val y = (mins / 525600).toInt()
                if (y <= 1) "about 1 year" else "about $y years"
            }
        }
        return if (future) "in $core" else "$core ago"
    }

    fun grouped(n: Double): String {
        val f = NumberFormat.getNumberInstance(us)
        f.maximumFractionDigits = 2
        return f.format(n)
    }

    /**
     * Example: 3.0 gives "3" and 3.5 gives "3.5". The 1e15 bound keeps toLong exact.
     */
    fun trimmed(n: Double): String =
        if (n == kotlin.math.round(n) && abs(n) < 1e15) n.toLong().toString() else n.toString()

    fun cents(amount: Double, currency: String = "USD", fraction: Int = 0): String =
        money(amount / 100, currency, fraction)

    fun money(value: Double, currency: String = "USD", fraction: Int = 0): String {
        val f = NumberFormat.getCurrencyInstance(us)
        // An unknown currency code throws and is swallowed, leaving the locale's USD.
        runCatching { f.currency = Currency.getInstance(currency.uppercase()) }
        f.minimumFractionDigits = 0
        f.maximumFractionDigits = fraction
        return f.format(value)
    }

    fun axisDollars(cents: Double): String =
        with(kotlin.math.round(cents / 100)) {
            // Example: 250000 cents is 2500 dollars, and 2.5 rounds to give "$3K".
            if (this >= 1000) "$" + (this / 1000).roundToInt() + "K" else "$" + this.toLong()
        }

    /**
     * Example: "open_ticket" becomes "Open Ticket".
     */
    fun titled(s: String): String =
        s.replace("_", " ").split(" ").joinToString(" ") { w ->
            w.replaceFirstChar { it.uppercase() }
        }
}
