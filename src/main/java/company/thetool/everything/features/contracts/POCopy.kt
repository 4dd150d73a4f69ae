package company.thetool.everything.features.contracts

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale

/** Money as the contracts print it: "$1,250.00" in [currency] (an unknown code keeps USD). */
object CMoney {
    fun format(amount: Double, currency: String): String =
        NumberFormat.getCurrencyInstance(Locale.US).apply {
            runCatching { this.currency = Currency.getInstance(currency.uppercase()) }
        }.format(amount)
}

/** The purchase order's printed wording: dates, money, term and stock terms. */
object POCopy {
    private val dateFormat = DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)

    /** A stored "yyyy-MM-dd..." date as "March 4, 2026"; null when absent or unreadable. */
    fun date(value: String?): String? =
        value?.take(10)?.let { runCatching { LocalDate.parse(it).format(dateFormat) }.getOrNull() }

    fun money(amount: Double, currency: String): String = CMoney.format(amount, currency)

    /** The initial term as written, "One (1) year" when unset. */
    fun initialTerm(termLength: String?): String = termLength ?: "One (1) year"

    fun renewal(autoRenew: Boolean): String =
        if (autoRenew) "Renews automatically for successive terms of equal length unless either party gives notice of non-renewal at least 30 days before the end of the then-current term."
        else "Does not renew automatically."

    fun fees(dueDays: Int, currency: String): String =
        "Fees are invoiced in $currency and payable within $dueDays days of the invoice date."

    /** The stock terms and conditions, naming [sellerCompany] (and [buyerCompany]) when known. */
    fun stockTerms(sellerCompany: String?, buyerCompany: String?): String {
        val seller = sellerCompany ?: "Supplier"
        val buyer = buyerCompany ?: "Customer"
        return "This order form is governed by $seller's standard terms of service (the \"Agreement\"). " +
            "$buyer agrees to pay the fees above for the products and services listed. " +
            "Either party may terminate for material breach not cured within 30 days of written notice."
    }
}
