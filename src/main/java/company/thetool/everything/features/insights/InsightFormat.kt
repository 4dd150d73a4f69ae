package company.thetool.everything.features.insights

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlin.math.roundToLong

/** Value formatting shared by the charts, tiles, tooltips and exports. */
object InsightFormat {
    /** One decimal, pinned to Locale.US so the separator is always `.` whatever the device locale. */
    private fun formatOneDecimal(v: Double): String = String.format(Locale.US, "%.1f", v)

    /** Number with thousands separators, pinned to en-US for a comma regardless of device. */
    fun count(v: Double): String =
        NumberFormat.getIntegerInstance(Locale.US).format(Math.round(v))

    fun count(v: Int): String = count(v.toDouble())

    /** K/M compaction for big summary amounts. */
    fun currency(amount: Double): String {
        val a = amount
        return when {
            a >= 1_000_000 -> "$${formatOneDecimal(a / 1_000_000)}M"
            a >= 1_000 -> "$${formatOneDecimal(a / 1_000)}K"
            else -> "$${count(a)}"
        }
    }

    /** Compact tile value by unit. */
    fun metric(value: Double, unit: String?): String {
        val v = value
        val a = kotlin.math.abs(v)
        if (unit == "currency") {
            return if (a >= 1_000_000) "$${formatOneDecimal(v / 1_000_000)}M"
            else if (a >= 1_000) "$${formatOneDecimal(v / 1_000)}K"
            else "$${count(v)}"
        }
        if (unit == "percent") return "${Math.round(v)}%"
        // Plain counts compact only from 10,000, so 9,999 stays "9,999" while 12,345 becomes
        // "12.3K".
        return if (a >= 1_000_000) "${formatOneDecimal(v / 1_000_000)}M"
        else if (a >= 10_000) "${formatOneDecimal(v / 1_000)}K"
        else count(v)
    }

    /** Part/total as a percentage caption, adapting precision so small non-zero
     *  rates don't round to 0 or show a stray "." — `<0.01%` floor, up to two
     *  decimals below 0.1%, one above, whole at 1%+. */
    fun rate(part: Double, total: Double): String {
        if (total <= 0) return "0%"
        var pct = part / total * 100
        if (pct <= 0) return "0%"
        if (pct >= 1) return "${Math.round(pct)}%"
        // Below 0.1% two decimals are kept, otherwise one: 0.075% gives "0.08%", 0.25% gives
        // "0.3%", and 0.96% rounds to 1.0, shown as "1%".
        var p = if (pct < 0.1) 100.0 else 10.0
        pct = Math.round(pct * p) / p
        // A positive rate that still rounds to 0, such as 1 in 1,000,000, shows as "<0.01%".
        return if (pct > 0) "${trim(pct)}%" else "<0.01%"
    }

    /** 0..1 share rendered as a percentage label. */
    fun share(s: Double): String {
        val p = s * 100
        // One decimal below 10% keeps small shares readable: 0.034 gives "3.4%".
        return if (p >= 10) "${Math.round(p)}%" else String.format(Locale.US, "%.1f%%", p)
    }

    fun money(value: Double, currency: String?): String {
        val f = NumberFormat.getCurrencyInstance(Locale.US)
        try {
            // Null or empty means USD; codes are uppercased, and an unknown code leaves the
            // Locale.US default of USD in place.
            f.currency = Currency.getInstance((currency?.takeIf { it.isNotEmpty() } ?: "USD").uppercase())
        } catch (_: Throwable) {
            // fall back to USD formatting
        }
        // Lowering the maximum below the currency default of two digits also lowers the minimum.
        // Rounding is half-even, so 1234.5 gives "$1,234" and 12.5 gives "$12.50".
        f.maximumFractionDigits = if (value >= 100) 0 else 2
        return f.format(value)
    }

    /** Whole-unit currency, no cents; `--` when the value is missing. */
    fun whole(value: Double?, currency: String?): String {
        if (value == null) return "--"
        val f = java.text.NumberFormat.getCurrencyInstance(java.util.Locale.US)
        try {
            f.currency = java.util.Currency.getInstance((currency?.takeIf { it.isNotEmpty() } ?: "USD").uppercase())
        } catch (_: Throwable) {
            // fall back to USD
        }
        f.maximumFractionDigits = 0
        f.minimumFractionDigits = 0
        return f.format(value)
    }

    /** A minor-unit (cents) amount that may be unreported (`null`), which
     *  renders as `--` rather than a made-up `$0`. */
    fun cents(value: Double?, currency: String?): String {
        if (value == null) return "--"
        // Converted to major units first: 12345 becomes 123.45 and renders "$123".
        return whole(value / 100, currency)
    }

    /**
     * Trailing zeros stop at the dot that "%.2f" always emits, so integer digits survive: 10.00
     * becomes "10" and 0.10 becomes "0.1".
     */
    private fun trim(v: Double): String {
        var s = String.format(Locale.US, "%.2f", v)
        while (s.endsWith("0")) s = s.dropLast(1)
        if (s.endsWith(".")) s = s.dropLast(1)
        return s
    }

    /** Compact feed age — `now`/`12m`/`4h`/`6d`, then d-mon. */
    fun ago(date: Instant?, now: Instant = Instant.now()): String {
        if (date == null) return ""
        // Integer division truncates, so 59 seconds is still "now"; a future date gives a negative
        // count and also reads "now".
        val minutes = ((now.toEpochMilli() - date.toEpochMilli()) / 60_000).toInt()
        if (minutes < 1) return "now"
        if (minutes < 60) return "${minutes}m"
        val hours = minutes / 60
        if (hours < 24) return "${hours}h"
        val days = hours / 24
        if (days < 7) return "${days}d"
        return dayMonth(date)
    }

    /**
     * Phrases like "6 days ago" / "in about 2 hours" / "over 3 years ago".
     * Distinct from [ago], which is the compact feed form.
     */
    fun relative(date: Instant?, now: Instant = Instant.now()): String {
        if (date == null) return ""
        val diffSec = (now.toEpochMilli() - date.toEpochMilli()) / 1000.0
        val future = diffSec < 0
        val absSec = kotlin.math.abs(diffSec)
        // Bands are in whole minutes: 1440 is one day, 2520 is 42 hours, 43200 is 30 days, 86400
        // is 60 days and 525600 is 365 days.
        val mins = Math.round(absSec / 60).toDouble()
        val phrase = when {
            mins < 1 -> "less than a minute"
            mins < 2 -> "1 minute"
            mins < 45 -> "${mins.toInt()} minutes"
            mins < 90 -> "about 1 hour"
            mins < 1440 -> "about ${Math.round(mins / 60)} hours"
            mins < 2520 -> "1 day"
            mins < 43200 -> "${Math.round(mins / 1440)} days"
            mins < 86400 -> {
                // Covers 30 to 60 days; 45 days rounds to "about 2 months".
                val months = Math.round(mins / 43200)
                "about $months month" + (if (months != 1L) "s" else "")
            }
            mins < 525600 -> "${Math.round(mins / 43200)} months"
            else -> {
                val yrs = mins / 525600
                val whole = yrs.toInt()
                // The fraction of a year picks the wording: 1.5 years is "over 1 year", 1.8 is
                // "almost 2 years".
                val frac = yrs - whole
                if (frac < 0.25) "about $whole year" + (if (whole != 1) "s" else "")
                else if (frac < 0.75) "over $whole year" + (if (whole != 1) "s" else "")
                else "almost ${whole + 1} years"
            }
        }
        return if (future) "in $phrase" else "$phrase ago"
    }

    /** "5 Jun" — day + short month. */
    fun dayMonth(date: Instant): String = format(date, "d MMM")

    /** "Jun 5" — short month + day. */
    fun monthDay(date: Instant): String = format(date, "MMM d")

    fun format(date: Instant, pattern: String, utc: Boolean = false): String {
        // Month names are always English; the zone is the device's unless utc is set.
        val zone = if (utc) ZoneId.of("UTC") else ZoneId.systemDefault()
        return java.time.ZonedDateTime.ofInstant(date, zone)
            .format(DateTimeFormatter.ofPattern(pattern, Locale.US))
    }

    /** "6m" / "2h" / "1h 5m". */
    fun minutes(min: Double): String {
        if (min <= 0) return "0m"
        if (min >= 60) {
            // Total minutes round before splitting: 65 gives "1h 5m", 120 gives "2h".
            val total = Math.round(min)
            val h = (total / 60).toInt()
            val m = (total % 60).toInt()
            return if (m > 0) "${h}h ${m}m" else "${h}h"
        }
        return "${Math.round(min)}m"
    }

    /** Compact API number -> K/M (1 decimal). */
    fun num(n: Double): String =
        if (kotlin.math.abs(n) >= 1_000_000) String.format(Locale.US, "%.1fM", n / 1_000_000)
        else if (kotlin.math.abs(n) >= 10_000) String.format(Locale.US, "%.1fK", n / 1_000)
        else count(n)

    /** Duration from seconds: "42s" or "3m 5s". */
    fun duration(seconds: Double): String {
        // Rounded before splitting, so 125.4 gives "2m 5s".
        val r = Math.round(seconds).toInt()
        if (r < 60) return "${r}s"
        val m = r / 60
        val s = r % 60
        return "${m}m ${s}s"
    }

    /** % change vs a prior period; null when both are 0, 100 when only the prior is 0. */
    fun percentChange(current: Double, previous: Double): Double? = when {
        // Dividing by the magnitude of previous ties the sign to direction: going from -50 to -25
        // is +50.
        previous == 0.0 && current == 0.0 -> null
        previous == 0.0 -> 100.0
        else -> (current - previous) / kotlin.math.abs(previous) * 100
    }

    /** First letter uppercased. */
    fun capitalized(s: String): String = if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)

    /** Replace underscores with spaces. */
    fun words(s: String): String = s.replace("_", " ")

    /** Rounds half up to a Long. */
    fun round(v: Double): Long = v.roundToLong()
}
