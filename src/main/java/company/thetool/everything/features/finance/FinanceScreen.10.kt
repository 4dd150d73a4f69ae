package company.thetool.everything.features.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page

/**
 * Income documents filtered by a row's `navKey`, hidden ones left out.
 */
@Composable
fun IncomeCustomerScreen(key: String) {
    val nav = LocalNav.current
    var docs by remember { mutableStateOf<List<J>>(emptyList()) }
    var currency by remember { mutableStateOf("USD") }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on key, so opening a different row fetches and filters again.
    LaunchedEffect(key) {
        // A failed request leaves the list empty but still ends the loading state.
        runCatching { J(Api.getJson("/api/finance/income")) }.getOrNull()?.let { j ->
            docs = j["documents"].array.filter { it["navKey"].text == key && !it["hidden"].bool }
            // A missing display currency falls back to USD.
            currency = j["displayCurrency"].text ?: "USD"
        }
        loaded = true
    }
    Page(title = "Customer") {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Metrics.gutter, it.calculateTopPadding() + 8.dp, Metrics.gutter, it.calculateBottomPadding() + 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The first document supplies the customer for the whole page, since every kept
            // document matched the same navKey.
            val first = docs.firstOrNull()
            // The loading check must come before the empty check, or "No income" would flash while
            // the request is still running. Returning early skips every later item.
            if (!loaded) { item { Skeleton(verticalArrangement = Arrangement.spacedBy(12.dp)) {} }; return@LazyColumn }
            if (first == null) { item { FinEmpty("No income", "There are no income documents for this customer.") }; return@LazyColumn }
            val cust = first["customer"]
            item { CustomerCard(first, cust, docs) }
            val cid = cust["companyId"].text
            // The company row needs both a companyId and the linked flag.
            if (cid != null && cust["linked"].bool) item { LinkedCompanyRow(nav, cid) }
            item { CustomerFooter(docs, currency) }
            itemsIndexed(docs) { _, doc -> ItemRow(doc) }
        }
    }
}
