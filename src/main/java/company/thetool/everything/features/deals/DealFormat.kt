/*
 * Maps stored deal codes to display labels and formats money, numbers, contract lengths and dates
 * for display, all in the US locale. Each label lookup falls back to the raw code when the table
 * has no match. Date helpers first try the string's leading calendar date, and only longDay and
 * relative also go through Dates.parse to an instant.
 */
package company.thetool.everything.features.deals

import company.thetool.everything.data.Dates
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlin.math.roundToInt

/** Labels and display formatting for deals. */
object DealFormat {
  val currencies = listOf(
    "USD", "EUR", "GBP", "ILS", "CAD", "AUD", "JPY", "CHF", "INR", "SGD",
    "NZD", "SEK", "NOK", "DKK", "BRL", "MXN", "ZAR", "HKD", "CNY", "KRW",
    "PLN", "AED",
  )

  val priorityLabels = listOf("low" to "Low", "medium" to "Medium", "high" to "High")
  val billingLabels = listOf(
    "monthly" to "Monthly", "quarterly" to "Quarterly", "semi-annual" to "Half-Yearly",
    "annual" to "Yearly", "one-time" to "One-Time",
  )
  val discountLabels = listOf("none" to "None", "percent" to "Percentage", "fixed" to "Fixed Amount")
  /**
   * Each triple is code, singular label, plural label; contractLength uses index 3, the year
   * entry, as its fallback.
   */
  val contractUnits = listOf(
    Triple("month", "Month", "Months"), Triple("quarter", "Quarter", "Quarters"),
    Triple("half-year", "Half-Year", "Half-Years"), Triple("year", "Year", "Years"),
  )

  /**
   * An unlisted code is returned unchanged, e.g. "urgent" stays "urgent".
   */
  fun priority(v: String) = priorityLabels.find { it.first == v }?.second ?: v
  fun billing(v: String) = billingLabels.find { it.first == v }?.second ?: v

  /** Amount formatted in [currency] (US locale), or "-" when there is no amount. */
  fun money(amount: Double?, currency: String, fraction: Int = 0): String =
      amount?.let {
        NumberFormat.getCurrencyInstance(Locale.US).apply {
          // An unknown currency code keeps the default currency.
          runCatching { this.currency = Currency.getInstance(currency.uppercase()) }
          // A zero minimum drops trailing decimals, so money(1200.0, "USD") gives "$1,200", and
          // with fraction 0 the amount 1200.6 rounds to "$1,201".
          minimumFractionDigits = 0
          maximumFractionDigits = fraction
        }.format(it)
      } ?: "-"

  /** The currency's symbol for display, e.g. "USD"→"$"; the code itself when unknown. */
  fun currencySymbol(currency: String): String =
      runCatching { Currency.getInstance(currency.uppercase()).getSymbol(Locale.US) }.getOrNull() ?: currency

  /** Plain grouped number, e.g. 3835.2 → "3,835.2". */
  fun grouped(amount: Double): String =
      NumberFormat.getNumberInstance(Locale.US).apply { maximumFractionDigits = 2 }.format(amount)

  fun contractLength(d: DealRecord): String {
    // A missing length counts as 1 and a missing or unknown unit as year, so null and null give "1
    // Year" and 6 with "month" gives "6 Months"; only exactly 1 takes the singular, so 0 is
    // plural.
    val n = d.contractLength ?: 1
    val u = d.contractLengthUnit ?: "year"
    val unit = contractUnits.find { it.first == u } ?: contractUnits[3]
    return "$n ${if (n == 1) unit.second else unit.third}"
  }

  // Parses the leading yyyy-MM-dd of a date string, or null.
  fun day(raw: String?): LocalDate? =
      raw?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

  fun instant(raw: String?): Instant? = Dates.parse(raw)

  fun longDay(raw: String?): String? {
    // The instant fallback, read in the device's time zone, runs only when the first ten
    // characters don't parse as a date.
    val date = day(raw) ?: instant(raw)?.atZone(ZoneId.systemDefault())?.toLocalDate()
    return date?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US))
  }

  fun shortDay(raw: String?): String? =
      day(raw)?.format(DateTimeFormatter.ofPattern("d MMM", Locale.US))

  /**
   * "X ago"/"in X" in coarse buckets, e.g. 430h → "18 days ago".
   */
  fun relative(raw: String?): String {
    val t = instant(raw) ?: return ""
    // Seconds elapsed since the instant; negative when it lies in the future.
    val sec = (Instant.now().toEpochMilli() - t.toEpochMilli()) / 1000.0
    val future = sec < 0
    val a = kotlin.math.abs(sec)
    val body = when {
      a < 45 -> "less than a minute"
      a < 90 -> "1 minute"
      a < 2670 -> "${(a / 60).roundToInt()} minutes"
      a < 5370 -> "about 1 hour"
      a < 24 * 3600 -> "about ${(a / 3600).roundToInt()} hours"
      a < 2 * 86400 -> "1 day"
      // 430 hours is 1,548,000 s, which divided by 86,400 is 17.9 and rounds to 18 days.
      a < 30 * 86400 -> "${(a / 86400).roundToInt()} days"
      a < 60 * 86400 -> "about 1 month"
      // Months count as 30 days (2,592,000 s) and years below as 365 days.
      a < 365 * 86400 -> "${(a / 2592000).roundToInt()} months"
      else -> "about ${(a / 31536000).toInt().let { y -> if (y <= 1) "1 year" else "$y years" }}"
    }
    return if (future) "in $body" else "$body ago"
  }
}
