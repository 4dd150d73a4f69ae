package company.thetool.everything.features.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import kotlin.math.abs

/**
 * Shows the spinner until the bank data is loaded, then a notice if no bank is connected; either
 * case returns before any totals or rows are added.
 */
private fun LazyListScope.banking(model: FinanceModel, onMore: () -> Unit) {
    if (!model.bankLoaded) {
        item { Spacer(Modifier.height(24.dp)) }
        item {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.ink)
            }
        }
        return
    }
    if (!model.bankConnected) {
        item {
            Text(
                "No bank account connected",
                Modifier.padding(horizontal = Metrics.gutter),
                style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.5f))
            )
        }
        return
    }
    val o = model.bankOverview
    item {
        FinanceTotals(
            listOf(
                "Balance" to (o["totalBalance"].double ?: 0.0),
                "Money in" to (o["moneyIn"].double ?: 0.0),
                "Money out" to abs(o["moneyOut"].double ?: 0.0)
            ),
            "USD"
        )
    }
    val accounts = o["accounts"].array
    if (accounts.isNotEmpty()) {
        item {
            Text(
                "Accounts",
                Modifier.padding(horizontal = Metrics.gutter),
                style = Type.sans(12.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.5f))
            )
        }
        item {
            Column(
                Modifier
                    .padding(horizontal = Metrics.gutter)
                    .fillMaxWidth()
                    .background(Palette.card, ContinuousShape(14.dp))
            ) {
                accounts.forEachIndexed { i, account ->
                    if (i > 0) Hairline(Modifier.padding(start = 14.dp))
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .defaultMinSize(minHeight = 52.dp)
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(
                                account["name"].text ?: "Account",
                                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink)
                            )
                            // Only the parts that are present are joined with " · "; with neither
                            // kind nor last4 the line is empty.
                            Text(
                                listOfNotNull(
                                    account["kind"].text?.let { FinFormat.capitalized(it) },
                                    account["last4"].text?.let { "\u2022\u2022$it" }
                                ).joinToString(" \u00b7 "),
                                style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f))
                            )
                        }
                        Text(
                            FinFormat.money(account["currentBalance"].double ?: 0.0, "USD"),
                            style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink)
                        )
                    }
                }
            }
        }
    }
    item {
        Text(
            "Transactions",
            Modifier.padding(horizontal = Metrics.gutter),
            style = Type.sans(12.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.5f))
        )
    }
    itemsIndexed(model.visibleTransactions) { _, txn ->
        BankTxnRow(txn, Modifier.padding(horizontal = Metrics.gutter))
    }
    // Reaching this item asks for the next page while more transactions remain on the server.
    if (model.transactions.size < model.transactionTotal) {
        item {
            // Keyed on the loaded count, so it fires once per page size: if the new page leaves
            // this item on screen, the next page is requested, but a fetch that adds nothing will
            // not retry until the item is composed again.
            LaunchedEffect(model.transactions.size) { onMore() }
            Spacer(Modifier.height(1.dp))
        }
    }
}
