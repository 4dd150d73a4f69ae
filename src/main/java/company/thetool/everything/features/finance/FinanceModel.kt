/*
 * Holds the finance screen's state as Compose-observable properties and fills it from several JSON
 * endpoints. load fetches vendors, expenses, income and bank status at the same time. It then
 * works out each vendor's month-to-date spend and latest expense date before publishing income and
 * bank visibility. loadBanking and loadMoreTransactions fetch the bank overview and page through
 * this year's transactions, appending each page. Computed properties filter the lists through the
 * shared search text, and companion helpers give date boundaries, income sums and the bank query
 * string.
 */
package company.thetool.everything.features.finance

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.api.Api
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class FinanceModel {
    /**
     * Makes loadMoreTransactions return at once while a page is in flight; its finally block
     * clears it.
     */
    private var loadingMore = false
    var vendors by mutableStateOf<List<J>>(emptyList())
    var expenses by mutableStateOf<List<J>>(emptyList())
    /**
     * Keyed by vendor id. Each value pairs the summed paid amount since monthStart with the
     * currency of the first counted expense for that vendor.
     */
    var monthToDate by mutableStateOf<Map<String, Pair<Double, String>>>(emptyMap())
    /**
     * Latest expense date per vendor id, counting unpaid and older expenses too.
     */
    var lastReceipt by mutableStateOf<Map<String, Instant>>(emptyMap())
    var loaded by mutableStateOf(false)
    var search by mutableStateOf("")

    var incomeDocs by mutableStateOf<List<J>>(emptyList())
    var displayCurrency by mutableStateOf("USD")
    var incomeLoaded by mutableStateOf(false)

    var bankVisible by mutableStateOf(false)
    var bankLoaded by mutableStateOf(false)
    var bankConnected by mutableStateOf(false)
    var bankOverview by mutableStateOf(J.Null)
    var transactions by mutableStateOf<List<J>>(emptyList())
    var transactionTotal by mutableStateOf(0)

    /**
     * Case-insensitive substring test against the trimmed search text. A blank search matches
     * everything, and a null name counts as empty; e.g. " ACME " matches "acme corp".
     */
    private fun matches(name: String?): Boolean {
        val query = search.trim().lowercase()
        if (query.isEmpty()) return true
        return (name ?: "").lowercase().contains(query)
    }

    /**
     * Vendors with no monthToDate entry sort as 0.0, after any vendor with spend.
     */
    val visibleVendors: List<J>
        get() {
            fun mtd(vendor: J): Double {
                val id = vendor["id"].text ?: ""
                return monthToDate[id]?.first ?: 0.0
            }

            return vendors.filter { matches(it["name"].text) }.sortedByDescending { mtd(it) }
        }

    /**
     * The three fields are joined with spaces so the search can hit any of them.
     */
    val visibleTransactions: List<J>
        get() = transactions.filter { tx ->
            matches("${tx["counterpartyName"].text ?: ""} ${tx["counterparty"].text ?: ""} ${tx["description"].text ?: ""}")
        }

    /**
     * Uses the currency of whichever monthToDate entry comes first, or USD when no vendor has
     * spend this month.
     */
    val spendCurrency: String
        get() = monthToDate.values.firstOrNull()?.second ?: "USD"

    /**
     * Skips unpaid and undated expenses; a missing amount adds 0.0.
     */
    private fun spendTotal(since: Instant): Double {
        return expenses.filter { expense ->
            val date = expense["date"].date
            expense["payment_status"].text != "unpaid" && date != null && date >= since
        }.sumOf { it["amount"].double ?: 0.0 }
    }

    val spendTotals: List<Pair<String, Double>>
        get() = listOf("This month" to spendTotal(monthStart), "This year" to spendTotal(yearStart))

    fun incomeTotal(since: Instant): Double = incomeTotal(incomeDocs, since)

    /**
     * groupBy keeps first-appearance order, so month groups follow the order of incomeDocs.
     */
    val incomeMonths: List<Pair<String, List<J>>>
        get() = incomeDocs.filter { document ->
            matches("${document["clientName"].text ?: ""} ${document["customer"]["companyName"].text ?: ""} ${document["number"].text ?: ""}")
        }.groupBy { document ->
            document["date"].date?.let { FinFormat.monthYear(it) } ?: "Undated"
        }.toList()

    /**
     * Any failed request cancels the others and propagates out of load, leaving the fields after
     * it unassigned.
     */
    suspend fun load() = coroutineScope {
        val vendorPage = async { Api.getJson("/api/finance/vendors") }
        val expensesPage = async { Api.getJson("/api/finance/expenses") }
        val incomePage = async { fetchIncome() }
        val mercuryStatus = async { Api.getJson("/api/finance/mercury/status") }

        val vendorArray = J(vendorPage.await()).array
        vendors = vendorArray
        val allExpenses = J(expensesPage.await()).array
        expenses = allExpenses

        // Read once so every expense is compared with the same boundary, since the getter
        // recomputes from the clock.
        val monthStart = monthStart
        val mtd = HashMap<String, Pair<Double, String>>()
        val lastSeen = HashMap<String, Instant>()
        allExpenses.forEach { expense ->
            val vendor = expense["vendor_id"].text ?: return@forEach
            val date = expense["date"].date ?: return@forEach
            if (date >= monthStart && expense["payment_status"].text != "unpaid") {
                // The first counted expense fixes the pair's currency, and later amounts only add
                // to the sum; e.g. 10 then 5 gives 15.0.
                val previous = mtd[vendor] ?: (0.0 to (expense["currency"].text ?: "USD"))
                mtd[vendor] = (previous.first + (expense["amount"].double ?: 0.0)) to previous.second
            }
            if (lastSeen[vendor] == null || date > lastSeen[vendor]!!) lastSeen[vendor] = date
        }
        monthToDate = mtd
        lastReceipt = lastSeen
        loaded = true

        val income = J(incomePage.await())
        // Drops only documents whose hidden flag is true; a missing flag keeps the document.
        incomeDocs = income["documents"].array.filter { document -> document["hidden"].bool != true }
        displayCurrency = income["displayCurrency"].text ?: "USD"
        incomeLoaded = true

        val mercury = J(mercuryStatus.await())
        // Shows the bank section when connected or when any value under access is true.
        bankVisible = mercury["connected"].bool == true ||
            mercury["access"].obj.values.any { it.bool == true }
    }

    /**
     * runCatching swallows fetch errors, and bankLoaded ends true on every path. If the
     * transactions request fails, transactions keep their previous value.
     */
    suspend fun loadBanking() {
        val range = bankRange()
        val page = runCatching {
            J(Api.getJson("/api/finance/mercury/overview?$range"))
        }.getOrNull()
        if (page == null) {
            bankLoaded = true
            return
        }
        bankConnected = page["connected"].bool == true
        bankOverview = page["overview"]
        if (!bankConnected) {
            bankLoaded = true
            return
        }
        val transactionsPage = runCatching {
            J(Api.getJson("/api/finance/mercury/transactions?$range&limit=100&offset=0"))
        }.getOrNull()
        if (transactionsPage != null) {
            transactions = transactionsPage["transactions"].array
            transactionTotal = transactionsPage["total"].int
        }
        bankLoaded = true
    }

    suspend fun loadMoreTransactions() {
        // With transactionTotal at 0, or every reported transaction already held, nothing is
        // fetched.
        if (loadingMore || transactions.size >= transactionTotal) return
        loadingMore = true
        try {
            val range = bankRange()
            val page = runCatching {
                // The offset is the count already held, e.g. 100 after the first page. A failed
                // request leaves the list unchanged.
                J(Api.getJson("/api/finance/mercury/transactions?$range&limit=100&offset=${transactions.size}"))
            }.getOrNull()
            if (page != null) transactions = transactions + page["transactions"].array
        } finally {
            loadingMore = false
        }
    }

    companion object {
        /**
         * Recomputed on each read as local midnight on day 1 of the current month in the system
         * zone.
         */
        val monthStart: Instant
            get() = LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        val yearStart: Instant
            get() = LocalDate.now().withDayOfYear(1).atStartOfDay(ZoneId.systemDefault()).toInstant()

        // Document types counted as collected income
        val collectedTypes = setOf(320, 400, 330)

        /**
         * Adds amount times fxToDisplay (default 1.0) for non-cancelled documents with a type in
         * collectedTypes, so 100 at 0.9 adds 90.0. A null since counts every date; otherwise
         * undated documents are skipped.
         */
        fun incomeTotal(docs: List<J>, since: Instant?): Double {
            return docs.filter { document ->
                val date = document["date"].date
                document["cancelled"].bool != true &&
                    document["type"].int in collectedTypes &&
                    (since == null || (date != null && date >= since))
            }.sumOf { (it["amount"].double ?: 0.0) * (it["fxToDisplay"].double ?: 1.0) }
        }

        /**
         * Uses the same conversion for non-cancelled, unpaid documents of type 305, whatever their
         * date.
         */
        fun outstanding(docs: List<J>): Double {
            return docs.filter { document ->
                document["cancelled"].bool != true &&
                    document["type"].int == 305 &&
                    document["paid"].bool != true
            }.sumOf { (it["amount"].double ?: 0.0) * (it["fxToDisplay"].double ?: 1.0) }
        }

        /**
         * Truncating to whole seconds makes Instant.toString print no fractional part. The range
         * runs from the local start of the year to now.
         */
        fun bankRange(): String {
            val from = yearStart.truncatedTo(ChronoUnit.SECONDS)
            val to = Instant.now().truncatedTo(ChronoUnit.SECONDS)
            return "from=$from&to=$to"
        }

        /**
         * URLEncoder writes spaces as '+', so the replace gives "a b" as "a%20b". A literal '+'
         * was already encoded as %2B and is untouched.
         */
        fun encodePath(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")
    }
}
