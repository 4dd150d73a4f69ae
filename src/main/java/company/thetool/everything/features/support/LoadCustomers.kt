package company.thetool.everything.features.support

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads the customer list while the workspace currency is fetched alongside it;
// a failed list load is kept as the store's failure message.
internal suspend fun CoroutineScope.loadCustomers() {
    // Started first so both requests overlap; a currency failure is thrown at the await below,
    // outside the catch.
    val currencyDeferred = async { SupportService.workspaceCurrency() }

    try {
        CustomersStore.data = SupportService.customerList()
        CustomersStore.failure = null
    } catch (e: Exception) {
        // Any earlier data is kept.
        CustomersStore.failure = e.message ?: "Something went wrong"
    }

    CustomersStore.currency = currencyDeferred.await()
}
