package company.thetool.everything.features.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

// The customer detail's loaded body and its invoice summary cells.

/** The loaded customer: header, invoice summary, invoices, company info, people, tickets,
 *  subscriptions, payments and contracts. With [canOpenCompany] the header opens the company. */
@Composable
internal fun ColumnScope.DetailBody(
    data: CustomerDetailData,
    currency: String,
    canOpenCompany: Boolean,
    nav: AppNav,
    context: Context,
    onOpenInvoice: (CustomerInvoice) -> Unit,
    onNewTicket: () -> Unit,
) {
    // A link no app can open does nothing.
    val openUrl: (String) -> Unit = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 48.dp)) {
        Box(if (canOpenCompany) Modifier.tap { openCompanyProfile(nav, data.company.id) } else Modifier) {
            Header(data.company, openUrl)
        }
        Column(
            Modifier.padding(horizontal = Metrics.gutter).padding(top = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val open = data.invoices.filter { it.open }
            SupportGrid(cells = listOf(
                { InvoiceCountCell(data.invoices.size, data.invoices.sumOf { it.amount }, currency) },
                { OpenInvoicesCell(open.size) },
                { OverdueCell(open.isNotEmpty(), open.sumOf { it.amount }, currency) },
                { InvoiceCountSummary(open.size) },
            ))
            Invoices(data, onOpenInvoice, openUrl)
            CompanyInfoCard(data.company)
            SupportSection("People", data.contacts.size) { ContactsSection(data, nav) }
            TicketsCard(data, onNewTicket)
            Subscriptions(data)
            PaymentsCard(data)
            SupportSection("Contracts", data.documents.size) { DocumentsSection(data, nav) }
        }
    }
}

/** Invoice count, with the total issued under it. */
@Composable
internal fun InvoiceCountCell(rows: Int, issuedTotal: Double, currency: String) {
    SupportKpi("Invoices", "$rows", sub = "${SupportFormat.cents(issuedTotal, currency)} issued", compact = true)
}

@Composable
internal fun OpenInvoicesCell(count: Int) {
    SupportKpi("Open", "$count", tone = if (count > 0) SupportColors.amber.current() else SupportColors.success, compact = true)
}

/** The amount still owed; amber while anything is open. */
@Composable
internal fun OverdueCell(hasOpen: Boolean, openTotal: Double, currency: String) {
    SupportKpi(
        "Outstanding", SupportFormat.cents(openTotal, currency), compact = true,
        valueColor = if (hasOpen) SupportColors.amber.current() else Palette.ink,
    )
}

@Composable
internal fun InvoiceCountSummary(openCount: Int) {
    SupportKpi(
        "Status",
        when (openCount) { 0 -> "All paid"; 1 -> "1 to collect"; else -> "$openCount to collect" },
        compact = true,
    )
}

/** A contact row's mark: the contact's avatar. */
@Composable
internal fun ContactLineContent(contact: CustomerContact) = CustomerContactAvatar(contact)

/** A contract row's mark: a document icon. */
@Composable
internal fun DocumentLineContent() = IconView(Icon.file, 18.dp, tint = Palette.secondary)
