package company.thetool.everything.features.finance

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.api.Api
import company.thetool.everything.ui.kit.Ink400
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.Toasts
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Vendor-level drill-down: the vendor's summary above its expense list. */
@Composable
fun VendorDetailScreen(id: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var vendor by remember { mutableStateOf<J?>(null) }
    var expenses by remember { mutableStateOf<List<J>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    // Open an expense's receipt (URL lookup → system viewer). Silent when the expense
    // has no receipt; toasts if the URL lookup fails.
    fun openReceipt(exp: J) {
        val eid = exp["id"].text ?: return
        // Skips the network lookup entirely when there is no receipt.
        if (exp["receipt_url"].isNull) return
        scope.launch {
            val url = runCatching {
                J(Api.getJson("/api/finance/expenses/$eid/receipt-url"))["url"].text
            }.getOrNull()
            if (url == null) {
                Toasts.error("Couldn't open the receipt")
            } else {
                // A missing viewer app or bad URL is swallowed here with no toast; only a failed
                // lookup toasts.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
    }

    LaunchedEffect(id) {
        // coroutineScope returns only after both fetches finish, so the loading flag below waits
        // for the slower one. Each fetch catches its own failure, leaving null or an empty list
        // rather than cancelling the other.
        coroutineScope {
            launch {
                vendor = runCatching { J(Api.getJson("/api/finance/vendors/$id")) }.getOrNull()
            }
            launch {
                expenses = runCatching {
                    // A missing "expenses" key yields an empty list, which shows the no-spend
                    // message.
                    Api.getJson("/api/finance/vendors/$id/expenses").jsonObject["expenses"]?.jsonArray.orEmpty().map { J(it) }
                }.getOrDefault(emptyList())
            }
        }
        // Set only after both results are stored, so the shimmer never gives way to half-filled
        // content.
        loaded = true
    }
    Page("Vendor") { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Metrics.gutter, padding.calculateTopPadding() + 8.dp, Metrics.gutter, padding.calculateBottomPadding() + 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Local copy so the delegated state can be smart-cast to non-null.
            val v = vendor
            if (!loaded) {
                item { ShimmerCardList(5) }
            } else if (v != null) {
                item { VendorHeader(v) }
                item { ExpensesHeader(expenses) }
                item { Row(verticalAlignment = Alignment.CenterVertically) { Text("ALL", color = Ink400, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(26.dp)); Text("6 MO", color = Ink400, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) } }
                if (expenses.isEmpty()) item { Text("No spend recorded for this vendor.", color = Ink400, fontSize = 14.sp) }
                itemsIndexed(expenses) { _, e ->
                    ExpenseRow(e, hasReceipt = !e["receipt_url"].isNull) { openReceipt(e) }
                }
            }
        }
    }
}
