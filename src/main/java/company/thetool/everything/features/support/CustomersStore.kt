/*
 * Holds the loaded customer list as observable Compose state, along with the list's search, filter
 * and sort settings and the dashboard's timeframe and selection settings. load fills data or
 * failure. customers, filtered and sorted are recomputed on every read, each feeding the next.
 * dashboardScope narrows the raw points by selected companies and then products. rename changes
 * the name locally first and restores it if the service call throws.
 */
package company.thetool.everything.features.support

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import company.thetool.everything.ui.kit.Haptic
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object CustomersStore {
    /**
     * data stays null until a load succeeds; a failed load keeps the previous data and only sets
     * failure.
     */
    var data by mutableStateOf<CustomerListData?>(null); internal set
    var failure by mutableStateOf<String?>(null); internal set
    var currency by mutableStateOf("USD"); internal set

    enum class Sort(val label: String) {
        Auto("Default"), Company("Company"), Mrr("MRR"), Revenue("Revenue"),
        NetCollected("Net Collected"), Users("Users"), Subs("Active Subs"),
        Payments("Payments"), OpenInvoices("Open Invoices"), Outstanding("Outstanding"),
        Contracts("Contracts"), LastPayment("Last Payment"),
    }

    // Dashboard
    var timeframe by mutableStateOf(CustomerTimeframe.ThisQuarter)
    var chartMode by mutableStateOf(CustomerChartMode.Mrr)
    var cumulative by mutableStateOf(true)
    var customStart by mutableStateOf<LocalDate?>(null)
    var customEnd by mutableStateOf<LocalDate?>(null)
    var selectedCompanies by mutableStateOf<Set<String>>(emptySet())
    var selectedProducts by mutableStateOf<Set<String>>(emptySet())

    // List
    var view by mutableStateOf(savedViewMode("customers")); private set
    /**
     * The mode is saved under the same "customers" key that savedViewMode reads when the store is
     * first used.
     */
    fun chooseView(mode: SupportViewMode) { view = mode; saveViewMode("customers", mode) }
    var search by mutableStateOf("")
    var statusFilter by mutableStateOf<Set<String>>(emptySet())
    var industryFilter by mutableStateOf<Set<String>>(emptySet())
    var tierFilter by mutableStateOf<Set<String>>(emptySet())
    var billingFilter by mutableStateOf<Set<String>>(emptySet())
    var productFilter by mutableStateOf<Set<String>>(emptySet())
    var sort by mutableStateOf(Sort.Mrr)
    var ascending by mutableStateOf(false)
    /**
     * Search is not counted here; only the five set filters are.
     */
    val hasFilters get() = statusFilter.isNotEmpty() || industryFilter.isNotEmpty() ||
        tierFilter.isNotEmpty() || billingFilter.isNotEmpty() || productFilter.isNotEmpty()

    /**
     * failure is cleared before the request, so a successful retry removes an old message; on an
     * exception it takes the exception's message, which may be null.
     */
    suspend fun load() = coroutineScope { failure = null; try { data = SupportService.customerList() } catch (e: Exception) { failure = e.message } }

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later reloads still
     * run on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** [load] from a plain callback, such as a retry button. */
    fun reload() { scope.launch { load() } }

    val customers: List<CustomerSummary> get() = data?.customers ?: emptyList()

    /**
     * Search is a trimmed, case-insensitive substring match on name, domain or industry. Each
     * non-empty set filter then narrows the list, so different filters combine with AND and values
     * within one filter with OR. A null status or industry is compared as an empty string, and the
     * product filter keeps a customer if any of its products is selected.
     */
    val filtered: List<CustomerSummary> get() {
        var list = customers
        val s = search.trim().lowercase()
        if (s.isNotEmpty()) {
            list = list.filter {
                it.company.name.lowercase().contains(s) ||
                    (it.company.domain ?: "").lowercase().contains(s) ||
                    (it.company.industry ?: "").lowercase().contains(s)
            }
        }
        if (statusFilter.isNotEmpty()) list = list.filter { statusFilter.contains(it.company.status ?: "") }
        if (industryFilter.isNotEmpty()) list = list.filter { industryFilter.contains(it.company.industry ?: "") }
        if (tierFilter.isNotEmpty()) list = list.filter { tierFilter.contains(it.tier) }
        if (billingFilter.isNotEmpty()) list = list.filter { billingFilter.contains(CustomerSummary.billing(it.subs.intervals)) }
        if (productFilter.isNotEmpty()) list = list.filter { it.subs.products.any { p -> productFilter.contains(p) } }
        return list
    }

    val sorted: List<CustomerSummary> get() {
        val l = filtered
        // Auto ignores ascending: highest MRR first, with ties broken by the higher payment
        // amount.
        if (sort == Sort.Auto) return l.sortedWith(compareByDescending<CustomerSummary> { it.subs.mrr }.thenByDescending { it.payments.amount })
        if (sort == Sort.Company) {
            val cmp = companyNameOrder(String.CASE_INSENSITIVE_ORDER)
            return l.sortedWith(if (ascending) cmp else cmp.reversed())
        }
        // NetCollected is amount minus fees, so 1000 paid with 30 in fees gives 970. For
        // LastPayment, a missing or unparseable time counts as 0, which puts that customer last
        // when descending.
        val key: (CustomerSummary) -> Double = { c ->
            when (sort) {
                Sort.Mrr -> c.subs.mrr
                Sort.Revenue -> c.payments.amount
                Sort.NetCollected -> c.payments.amount - c.payments.fees
                Sort.Users -> c.subs.users.toDouble()
                Sort.Subs -> c.subs.active.toDouble()
                Sort.Payments -> c.payments.total.toDouble()
                Sort.OpenInvoices -> c.invoices.open.toDouble()
                Sort.Outstanding -> c.invoices.openAmount
                Sort.Contracts -> c.contracts.toDouble()
                Sort.LastPayment -> (SupportFormat.instant(c.payments.lastPaidAt)?.epochSecond ?: 0L).toDouble()
                else -> 0.0
            }
        }
        return l.sortedWith(if (ascending) SelectorComparator<CustomerSummary>(key) else SelectorDescendingComparator<CustomerSummary>(key))
    }

    /**
     * Options come from all loaded customers rather than the filtered ones, with nulls dropped.
     */
    val statuses: List<String> get() = customers.mapNotNull { it.company.status }.distinct().sorted()
    val industries: List<String> get() = customers.mapNotNull { it.company.industry }.distinct().sorted()
    val products: List<String> get() = customers.flatMap { it.subs.products }.distinct().sorted()

    suspend fun rename(id: String, name: String) {
        // Does nothing when no data is loaded or the id is not in the list.
        val prev = data ?: return
        val oldName = prev.customers.firstOrNull { it.company.id == id }?.company?.name ?: return
        data = prev.copy(customers = prev.customers.map {
            if (it.company.id == id) it.copy(company = it.company.copy(name = name)) else it
        })
        Haptic.success()
        try { SupportService.renameCompany(id, name) } catch (e: Exception) {
            // Only the renamed entry is set back to oldName, applied to the current data.
            data = data?.copy(customers = data!!.customers.map {
                if (it.company.id == id) it.copy(company = it.company.copy(name = oldName)) else it
            })
            SupportToasts.show("Failed to rename customer")
        }
    }

    data class Scope(
        val subs: List<CustomerSubscriptionPoint>,
        val pays: List<CustomerPaymentPoint>,
        val customers: List<CustomerSummary>,
    )

    val dashboardScope: Scope get() {
        val d = data ?: return Scope(emptyList(), emptyList(), emptyList())
        var subs = d.subscriptions; var pays = d.payments; var cus = d.customers
        if (selectedCompanies.isNotEmpty()) {
            // Points with a null companyId survive any company selection, but customers must match
            // by id.
            subs = subs.filter { it.companyId == null || selectedCompanies.contains(it.companyId) }
            pays = pays.filter { it.companyId == null || selectedCompanies.contains(it.companyId) }
            cus = cus.filter { selectedCompanies.contains(it.company.id) }
        }
        if (selectedProducts.isNotEmpty()) {
            // A company matches if any of its subscription points names a selected product; all of
            // that company's subscriptions and payments are then kept, not only the matching
            // product's.
            val matched = subs.filter { it.productName != null && selectedProducts.contains(it.productName) }
                .mapNotNull { it.companyId }.toSet()
            subs = subs.filter { it.companyId == null || matched.contains(it.companyId) }
            pays = pays.filter { it.companyId == null || matched.contains(it.companyId) }
            cus = cus.filter { matched.contains(it.company.id) }
        }
        return Scope(subs, pays, cus)
    }

    val earliest: Instant? get() {
        val d = data ?: return null
        // Payments without paidAt are skipped, and every subscription adds its createdAt; the
        // result is null when both lists are empty.
        val all = d.payments.mapNotNull { it.paidAt } + d.subscriptions.map { it.createdAt }
        return all.minOrNull()
    }

    val range: CustomerRange get() =
        CustomerMetrics.range(timeframe, customStart, customEnd, earliest)
}
