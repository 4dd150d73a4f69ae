/*
 * Renders the customer detail screen as one scrolling column, driven by Compose state holders that
 * the caller supplies. Each composition reads dataState and failureState and shows one of three
 * views: the loaded customer, a failure note, or a loading skeleton. Loaded data feeds a header,
 * two grids of figures and a stack of cards, priced in the currency from currencyState. User
 * actions only write back to shared state or launch a view intent for a URL.
 */
package company.thetool.everything.features.support

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.EmptyNote
import company.thetool.everything.ui.kit.Metrics

/** Loaded body: the company header plus the customer's sections; otherwise
 * the failure note, or a skeleton while loading. */
internal class CustomerDetailBody(
    private val padding: PaddingValues,
    private val context: Context,
    private val dataState: androidx.compose.runtime.MutableState<CustomerDetailData?>,
    private val currencyState: androidx.compose.runtime.MutableState<String>,
    private val viewingState: androidx.compose.runtime.MutableState<CustomerInvoice?>,
    private val nav: AppNav,
    private val newTicketState: androidx.compose.runtime.MutableState<Boolean>,
    private val failureState: androidx.compose.runtime.MutableState<String?>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        // Reading .value here subscribes this composition, so writing either holder redraws the
        // body.
        val data = dataState.value
        val failure = failureState.value
        // Scaffold padding comes after verticalScroll, so it pads the scrolled content, and the
        // extra 48dp adds room below the last card.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(padding)
                .padding(bottom = 48.dp)
        ) {
            // Data is checked before failure, so loaded data is shown even if failureState still
            // holds a message.
            if (data != null) {
                // runCatching drops any exception from startActivity, such as no app being able to
                // open the URL, so a bad link does nothing.
                Header(data.company) { url ->
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                }
                Column(
                    modifier = Modifier
                        .padding(horizontal = Metrics.gutter)
                        .padding(top = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Open figures here come from data.openInvoices, while the overdue cell works
                    // out its own figures from the open flag on data.invoices.
                    val openCount = data.openInvoices.size
                    // The customer's subscription figures, in the workspace currency.
                    SupportGrid(cells = listOf(
                        { MrrKpi(data, currencyState, Modifier) },
                        { ActiveSubsKpi(data, Modifier) },
                        { LifetimeRevenueKpi(data, currencyState, Modifier) },
                    ))
                    SupportGrid(cells = listOf(
                        {
                            // For invoices of 100 and 250, this passes rows 2 and issuedTotal 350,
                            // with the currency code as a plain string.
                            InvoiceCountCell(
                                rows = data.invoices.size,
                                issuedTotal = data.invoices.sumOf { it.amount },
                                currency = currencyState.value
                            )
                        },
                        { OpenInvoicesKpi(data.openInvoices.size, Modifier) },
                        {
                            // With 100 open and 250 closed, hasOpen is true and openTotal is 100;
                            // with none open, sumOf on the empty list gives 0.
                            OverdueCell(
                                hasOpen = data.invoices.any { it.open },
                                openTotal = data.invoices.filter { it.open }.sumOf { it.amount },
                                currency = currencyState.value
                            )
                        },
                        { InvoiceCountSummary(openCount) },
                    ))
                    // A chosen invoice is handed to setSelectedInvoice along with viewingState;
                    // invoice links open the same way as the header link.
                    Invoices(
                        data, { setSelectedInvoice(viewingState, it) },
                        { url ->
                            runCatching {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                )
                            }
                        })
                    CompanyInfoCard(data.company)
                    SupportSection("People", data.contacts.size) {
                        ContactsSection(data, nav)
                    }
                    // The tap only sets newTicketState to true; whatever observes that flag acts
                    // on it.
                    TicketsCard(data) { newTicketState.value = true }
                    Subscriptions(data)
                    PaymentsCard(data)
                    SupportSection("Contracts", data.documents.size) {
                        DocumentsSection(data, nav)
                    }
                }
            } else if (failure != null) {
                // Shown only when no data has loaded and failureState holds a message.
                EmptyNote("Couldn't open this customer", failure)
            } else {
                SupportDetailSkeleton()
            }
        }
    }
}
