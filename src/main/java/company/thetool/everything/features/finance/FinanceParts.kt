/*
 * Composables for the finance screens: loading and empty placeholders, a vendor's header with its
 * expense totals and rows, and the customer card, company link and totals footer of an income
 * page. Each one takes its data as parameters, mostly J values read by key, and keeps no state of
 * its own. Taps go back to the caller through the openReceipt callback or through the AppNav
 * passed in. The totals are summed here or by FinanceModel and then drawn by FinanceTotals.
 */
package company.thetool.everything.features.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** The customer key an income document opens: its `navKey`, as [IncomeCustomerScreen] matches it. */
internal fun J.docId(): String? = this["navKey"].text

/** [content] centred across the list width, for loading and empty notes. */
@Composable
internal fun FinanceCentered(content: @Composable BoxScope.() -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = Metrics.gutter, vertical = 40.dp), contentAlignment = Alignment.Center, content = content)
}

@Composable
internal fun FinanceEmptyMessage(text: String) {
    // Half-strength ink and centred text, so a note spread over several lines stays centred in the
    // box.
    Text(text, style = Type.sans(14.sp, color = Palette.ink.copy(alpha = 0.5f)), textAlign = TextAlign.Center)
}

/** The income tab before its documents arrive: the two totals and a few placeholder rows. */
@Composable
internal fun IncomeLoading() {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FinanceTotalsSkeleton(listOf("This month", "This year"))
        SkelRows(count = 4, lead = SkelLead.None)
    }
}

@Composable
internal fun IncomeEmpty() {
    FinEmpty("No income yet", "Invoices and receipts show here once your invoicing account is connected.")
}

/** [count] placeholder cards while a detail page loads. */
@Composable
internal fun ShimmerCardList(count: Int) {
    SkelRows(count = count, lead = SkelLead.Logo(40.dp))
}

/** The vendor's logo, name and category. */
@Composable
internal fun VendorHeader(vendor: J) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        // The logo gets the name, domain and logo_url, and any of them may be null.
        VendorLogo(name = vendor["name"].text, domain = vendor["domain"].text, logoUrl = vendor["logo_url"].text, size = 52.dp)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Falls back to "Vendor" when the name is missing, and wraps to at most two lines.
            Text(vendor["name"].text ?: "Vendor", style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink), maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Missing parts are dropped before joining, so a vendor with only domain "acme.com"
            // reads "acme.com" with no separator. With neither part the line is empty and no Text
            // is drawn.
            val line = listOfNotNull(vendor["category"].text?.let { FinFormat.capitalized(it) }, vendor["domain"].text).joinToString(" · ")
            if (line.isNotEmpty()) Text(line, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1)
        }
    }
}

/** Paid spend with the vendor: all of it, and the last six months. Unpaid expenses don't count. */
@Composable
internal fun ExpensesHeader(expenses: List<J>) {
    // Only the exact status "unpaid" is left out, so an expense with no status counts as paid.
    val paid = expenses.filter { it["payment_status"].text != "unpaid" }
    // The cutoff is the start of the day six months back, in the device's time zone.
    val sixMonthsAgo: Instant = LocalDate.now().minusMonths(6).atStartOfDay(ZoneId.systemDefault()).toInstant()
    // A missing amount adds 0.
    val all = paid.sumOf { it["amount"].double ?: 0.0 }
    // The comparison is inclusive. An undated expense counts toward all time but never toward the
    // last six months.
    val recent = paid.filter { e -> e["date"].date?.let { it >= sixMonthsAgo } == true }.sumOf { it["amount"].double ?: 0.0 }
    // The currency comes from the first expense, even an unpaid one, and is null for an empty
    // list.
    FinanceTotals(listOf("All time" to all, "Last 6 months" to recent), expenses.firstOrNull()?.get("currency")?.text, Modifier)
}

/** One expense: its date and status, the amount, and a receipt button when there is a receipt. */
@Composable
internal fun ExpenseRow(expense: J, hasReceipt: Boolean, openReceipt: () -> Unit) {
    // Unpaid expenses show their amount at half opacity.
    val unpaid = expense["payment_status"].text == "unpaid"
    Row(
        Modifier
            .fillMaxWidth()
            .background(Palette.listCard, ContinuousShape(Metrics.listCardRadius))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // "Undated" stands in when the date can't be read.
            Text(expense["date"].date?.let { FinFormat.monthDayYear(it) } ?: "Undated", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
            // With no status, the second line is left out entirely.
            expense["payment_status"].text?.let {
                Text(FinFormat.capitalized(it), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
            }
        }
        // A missing amount shows as 0 in the expense's own currency.
        Text(
            FinFormat.money(expense["amount"].double ?: 0.0, expense["currency"].text),
            style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = if (unpaid) 0.5f else 1f)),
        )
        // The button is there only when hasReceipt is true, and a tap calls openReceipt.
        if (hasReceipt) {
            Box(Modifier.tap(onClick = openReceipt).padding(4.dp)) { IconView(Icon.file, 18.dp) }
        }
    }
}

/** The customer an income page is about: the name and how many documents there are. */
@Composable
internal fun CustomerCard(first: J, customer: J, docs: List<J>) {
    Column(
        Modifier.fillMaxWidth().background(Palette.card, ContinuousShape(16.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The name is the first doc's clientName, then the customer's companyName, then "No
        // client".
        Text(
            first["clientName"].text ?: customer["companyName"].text ?: "No client",
            style = Type.sans(20.sp, FontWeight.SemiBold, Palette.ink),
        )
        // Only a count of exactly 1 is singular, so an empty list reads "0 documents".
        Text(
            if (docs.size == 1) "1 document" else "${docs.size} documents",
            style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
        )
    }
}

/** Opens the workspace company linked to the customer. */
@Composable
internal fun LinkedCompanyRow(nav: AppNav, companyId: String) {
    // A tap anywhere on the row opens "/companies/" followed by companyId exactly as given.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Palette.listCard, ContinuousShape(Metrics.listCardRadius))
            .tap { nav.open("/companies/$companyId") }
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconView(Icon.building, 18.dp)
        Text("View company", Modifier.weight(1f), style = Type.sans(14.sp, FontWeight.Medium, Palette.ink))
        IconView(Icon.chevronRight, 14.dp)
    }
}

/** What the customer has paid and what is still owed, in the display currency. */
@Composable
internal fun CustomerFooter(docs: List<J>, currency: String) {
    // Collected is FinanceModel.incomeTotal with a null second argument and Outstanding is
    // FinanceModel.outstanding, both over the same docs. The labels keep this order.
    FinanceTotals(
        listOf("Collected" to FinanceModel.incomeTotal(docs, null), "Outstanding" to FinanceModel.outstanding(docs)),
        currency,
        Modifier,
    )
}

/** A detail page before its data arrives: a card placeholder and a few rows, then [content], pulsing. */
@Composable
internal fun Skeleton(verticalArrangement: Arrangement.Vertical, content: @Composable ColumnScope.() -> Unit) {
    SkeletonPulse {
        Column(Modifier.fillMaxWidth(), verticalArrangement = verticalArrangement) {
            Box(Modifier.fillMaxWidth().height(72.dp).background(Palette.skeleton, ContinuousShape(16.dp)))
            // The widths alternate 0.9, 0.6, 0.9, 0.6 so the four lines don't look uniform.
            repeat(4) { SkelLine(fraction = if (it % 2 == 0) 0.9f else 0.6f) }
            // The caller's content comes after the placeholders and pulses with them.
            content()
        }
    }
}
