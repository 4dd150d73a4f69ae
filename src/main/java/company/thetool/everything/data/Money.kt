/*
 * Formats an amount in US style; a known currency code gets its symbol, an unknown one is written
 * before a plain number, and whole amounts drop their cents.
 */
package company.thetool.everything.data

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/** Currency amounts for display. */
object Money {

    /** e.g. 1250.0, "USD" → "$1,250"; 19.5 → "$19.50". An unknown code is shown before the amount. */
    fun format(amount: Double, currency: String): String {
        val whole = amount % 1.0 == 0.0
        val code = currency.uppercase()
        // Currency.getInstance throws for a code it doesn't recognise; runCatching turns that into
        // null, which selects the plain-number path.
        val unit = runCatching { Currency.getInstance(code) }.getOrNull()
        val f = if (unit != null) NumberFormat.getCurrencyInstance(Locale.US).apply { this.currency = unit }
        else NumberFormat.getNumberInstance(Locale.US)
        // Both limits are set so 19.5 shows exactly two digits and 1250.0 none.
        f.minimumFractionDigits = if (whole) 0 else 2
        f.maximumFractionDigits = if (whole) 0 else 2
        return if (unit != null) f.format(amount) else "$code ${f.format(amount)}"
    }
}
