package company.thetool.everything.features.records

import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

import kotlinx.serialization.json.JsonObject

/** Formatting for cell values — dates, money, counts, phone numbers and links.
 *  Dates use the device's zone and locale. */
object RecordFormat {

    /**
     * This is a getter, so every call re-reads the device zone and picks up a zone change.
     */
    private val zone get() = ZoneId.systemDefault()

    /** "MMM d" within the current year, "MMM d, yyyy" otherwise. */
    fun day(d: Instant?): String {
        if (d == null) return ""
        val local = d.atZone(zone)
        val today = LocalDate.now(zone)
        return if (local.year == today.year)
            local.format(DateTimeFormatter.ofPattern("MMM d", Locale.getDefault()))
        else
            local.format(DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.getDefault()))
    }

    fun money(amount: Double?, currency: String?, cents: Boolean = false): String {
        if (amount == null) return ""
        val n = if (cents) amount / 100.0 else amount
        val fmt = NumberFormat.getCurrencyInstance(Locale.US)
        // Currency.getInstance throws on an unknown code. The failure is swallowed, so the
        // formatter keeps the US instance's dollar currency.
        runCatching { fmt.currency = Currency.getInstance((currency ?: "USD").uppercase()) }
        // Whole amounts drop the decimals and fractional ones always get two. For example, 1200.0
        // gives "$1,200" and 12.5 gives "$12.50". With cents = true, 1250 also gives "$12.50".
        val whole = n % 1.0 == 0.0
        fmt.maximumFractionDigits = if (whole) 0 else 2
        fmt.minimumFractionDigits = if (whole) 0 else 2
        return fmt.format(n)
    }

    fun count(n: Int): String = NumberFormat.getIntegerInstance(Locale.US).format(n)

    // "+1 (555) 867-5309" for an 11-digit +1 number; anything else stays
    // exactly as typed.
    fun phone(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        return if (raw.startsWith("+1") && digits.length == 11) {
            // drop(1) skips the leading country digit, so "+1 555 867 5309" gives area 555.
            val area = digits.drop(1).substring(0, 3)
            val mid = digits.drop(1).substring(3, 6)
            val end = digits.drop(1).substring(6, 10)
            "+1 ($area) $mid-$end"
        } else raw
    }

    /** The dial string — digits and + only, so a stored "( 555) 867-…"
     *  still calls. */
    fun dialable(raw: String): String = raw.filter { it in "+0123456789" }

    // Strip scheme, www, and trailing slashes.
    fun host(url: String?): String? {
        if (url == null) return null
        var h = url.trim()
        if (h.isEmpty()) return null
        for (p in listOf("https://", "http://")) {
            if (h.lowercase().startsWith(p)) h = h.drop(p.length)
        }
        if (h.startsWith("www.")) h = h.drop(4)
        // This loops, so "site.com///" loses every trailing slash.
        while (h.endsWith("/")) h = h.dropLast(1)
        return h
    }

    // A schemeless domain gets https:// so a link tap opens it.
    fun url(raw: String?): String? {
        val u = raw?.trim() ?: return null
        if (u.isEmpty()) return null
        return if (u.contains("://")) u else "https://$u"
    }

    /** 50 → "50 employees"; zero, negative or absent → null. */
    fun employees(n: Int?): String? {
        if (n == null || n <= 0) return null
        return "${count(n)} employee${if (n == 1) "" else "s"}"
    }

    fun personSubtitle(row: JsonObject): String? {
        val title = row.text("job_title") ?: ""
        // A flat company_name wins over the nested companies.name.
        val company = row.text("company_name")
            ?: row.row("companies")?.text("name") ?: ""
        return when {
            title.isNotEmpty() && company.isNotEmpty() -> "$title at $company"
            title.isNotEmpty() -> title
            company.isNotEmpty() -> "at $company"
            else -> null
        }
    }

}
