package company.thetool.everything.features.settings

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/** UK-flavoured, consistent formatters used by the settings feature. */
object SettingsFormat {

    private val ukLocale: Locale = Locale.UK
    /**
     * The zone is read on every call, so a change to the system default applies to later output.
     */
    private val zone: ZoneId get() = ZoneId.systemDefault()

    /** UK-style calendar day: "10 Jul 2026" ("Sep" becomes "Sept"). */
    fun day(d: Instant?): String =
        d?.let {
            DateTimeFormatter.ofPattern("d MMM yyyy", ukLocale).format(it.atZone(zone))
                .replace(" Sep ", " Sept ")
        }.orEmpty()

    /** Long UK-style day: "10 July 2026". */
    fun longDay(d: Instant?): String =
        d?.let { DateTimeFormatter.ofPattern("d MMMM yyyy", ukLocale).format(it.atZone(zone)) }.orEmpty()

    /** Date + 12-hour time: "10 Jul 2026, 6:34 am". */
    fun dayTime(d: Instant?): String =
        d?.let {
            DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a", ukLocale).format(it.atZone(zone))
                .replace(" Sep ", " Sept ").replace("AM", "am").replace("PM", "pm")
        }.orEmpty()

    /** Relative time: "3 hours ago" / "in 2 months". */
    fun ago(d: Instant?): String {
        if (d == null) return ""
        // A positive value means the instant is in the past, which gives "ago". A negative value
        // means it is in the future, which gives "in".
        val diff = Instant.now().epochSecond - d.epochSecond
        val abs = kotlin.math.abs(diff)
        if (abs < 60L) return "just now"
        val (n, unit) = when {
            abs < 3_600L -> (abs / 60) to "minute"
            abs < 86_400L -> (abs / 3_600) to "hour"
            abs < 2_592_000L -> (abs / 86_400) to "day"
            // A month counts as 30 days and a year as 365, so 40 days gives "1 month" and 400 days
            // gives "1 year".
            abs < 31_536_000L -> (abs / 2_592_000) to "month"
            else -> (abs / 31_536_000) to "year"
        }
        val label = "$n $unit" + if (n == 1L) "" else "s"
        return if (diff >= 0) "$label ago" else "in $label"
    }

    /** Singular/plural: count(1, "server") == "1 server", count(3, "server") == "3 servers". */
    fun count(n: Int, singular: String, plural: String? = null): String =
        "$n ${if (n == 1) singular else (plural ?: "${singular}s")}"

    /** A plain number with thousands grouping and at most two fraction digits (e.g. "26,414" not "26,414.0"). */
    fun number(n: Double): String = NumberFormat.getNumberInstance(Locale.US).apply {
        maximumFractionDigits = 2
    }.format(n)

    /** A monetary amount held in *cents*, formatted in the given currency. */
    fun money(cents: Double, currency: String = "USD"): String = moneyUnits(cents / 100.0, currency)

    /** A monetary amount already expressed in *units* (e.g. fiat EUR), formatted in the given currency. */
    fun moneyUnits(amount: Double, currency: String = "USD", digits: Int = 2): String {
        val fmt = NumberFormat.getCurrencyInstance(Locale.US)
        // An unknown currency code keeps the locale's default currency.
        runCatching { fmt.currency = Currency.getInstance(currency.uppercase()) }
        fmt.maximumFractionDigits = digits
        // Setting both limits fixes the digits exactly: 1234.5 gives "$1,234.50".
        fmt.minimumFractionDigits = digits
        return fmt.format(amount)
    }
}
