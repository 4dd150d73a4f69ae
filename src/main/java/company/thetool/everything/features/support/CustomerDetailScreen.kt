/*
 * Shows one customer by id, keeping the loaded data, the load failure, the currency, the invoice
 * being viewed and a new-ticket flag as remembered state. One loader task fills that state on
 * first entry and again on pull-to-refresh. The body gets the state holders themselves, and the
 * sheets drawn after the page read the same holders, so setting them from the body opens a sheet.
 * Closing a sheet sets its holder back.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PullRefresh
import kotlinx.coroutines.launch

/**
 * Customer detail — the customer's data with pull-to-refresh, a shortcut to the
 * company profile, an invoice sheet, and a new-ticket sheet pre-picked with the company.
 */
@Composable
fun CustomerDetailScreen(id: String) {
    val nav = LocalNav.current
    val context = LocalContext.current
    val dataState = remember { mutableStateOf<CustomerDetailData?>(null) }
    val failureState = remember { mutableStateOf<String?>(null) }
    val data by dataState
    val currencyState = remember { mutableStateOf(CustomersStore.currency) }
    val viewingState = remember { mutableStateOf<CustomerInvoice?>(null) }
    var viewing by viewingState
    val newTicketState = remember { mutableStateOf(false) }
    var newTicket by newTicketState

    // Keyed on id, so a new id builds a new task. The task receives the data, failure and currency
    // holders rather than plain values.
    val load = remember(id) { loadCustomerDetailTask(id, dataState, failureState, currencyState) }

    // Loads only while data is null, so coming back with data already held skips the fetch;
    // pull-to-refresh calls load directly.
    LaunchedEffect(id) { if (data == null) load() }
    // The new-ticket sheet draws from the shared store — warm it so the sheet opens
    // with members + categories already there.
    LaunchedEffect(Unit) { if (TicketsStore.stages.isEmpty()) TicketsStore.load() }

    Page(
        title = "Customer",
        actions = listOf(
            PageBarAction("Company profile", Icon.navCompanies, onClick = { openCompanyProfile(nav, id) }),
        ),
    ) { pad ->
        PullRefresh({ load() }, contentPadding = pad.calculateTopPadding()) {
            // Holders are passed instead of values, so a change the body makes to viewingState or
            // newTicketState shows up in the sheets below.
            with(CustomerDetailBody(pad, context, dataState, currencyState, viewingState, nav, newTicketState, failureState)) { invoke() }
        }
    }

    viewing?.let { inv -> InvoiceSheet(inv) { viewing = null } }

    // Until loaded data has a company, the ticket sheet stays hidden even when newTicket is true.
    data?.company?.let { co ->
        if (newTicket) {
            // Pre-pick the company so the ticket form opens with it already selected.
            val pick = SupportPick(
                id = co.id,
                name = co.name,
                domain = co.domain,
                logoUrl = co.logoUrl,
            )
            TicketFormSheet(
                members = TicketsStore.members,
                categories = TicketsStore.categories,
                company = pick,
                onDismiss = { newTicket = false },
                onCreated = { created ->
                    TicketsStore.created(created)
                    nav.open("/tickets/${created.id}")
                },
            )
        }
    }
}
