/*
 * Renders the finance area as Compose UI: a tabbed screen that switches between income, expenses
 * and, when the model allows it, banking lists, plus vendor and customer drill-down screens.
 * FinanceScreen keeps the selected tab in a state saved to preferences. It runs FinanceLoadTask on
 * first composition and on pull-to-refresh, then hands the model, tab and search state to
 * FinanceScreenPullRefreshContent. The LazyListScope extensions income, expenses and banking each
 * emit a loading or empty item, or else totals and rows read from JSON wrapped in J.
 * VendorDetailScreen and IncomeCustomerScreen fetch their own data in a LaunchedEffect and set a
 * loaded flag once the fetch ends.
 */
package company.thetool.everything.features.finance

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import company.thetool.everything.EverythingApp
import company.thetool.everything.api.Api
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Ink400
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Page
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PullRefresh
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.Toasts
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import kotlin.math.abs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * Preference key under which the chosen tab id is saved on every switch and read back on the next
 * entry.
 */
private const val TAB_KEY = "finance.tab"

/**
 * Maps a document's numeric type to the label IncomeRow shows; any type not in this map is
 * labelled "Document".
 */
private val typeLabels = mapOf(300 to "Proforma", 305 to "Invoice", 320 to "Invoice / Receipt", 330 to "Credit note", 400 to "Receipt")

/**
 * Finance: income, expenses and banking panels (banking only when [FinanceModel.bankVisible]).
 */
@Composable
fun FinanceScreen() {
    val nav = LocalNav.current
    val scope = rememberCoroutineScope()
    // remember keeps one FinanceModel for as long as this screen stays in composition, so its
    // loaded data survives recompositions.
    val model = remember { FinanceModel() }
    // The saved tab id is used, or "income" if none was saved. The MutableState object itself, not
    // just its value, is passed to FinanceLoadTask and the list content, so all of them read and
    // write the same tab.
    val tab = remember { mutableStateOf(EverythingApp.prefs.getString(TAB_KEY, "income") ?: "income") }
    var tabId by tab
    // Held as a State object so the list content gets the same flag that the Search action
    // toggles.
    val searchingState = remember { mutableStateOf(false) }
    var searching by searchingState
    val focus = remember { FocusRequester() }

    // Keyed on Unit, so the initial load runs once when the screen enters composition and not on
    // each recomposition.
    LaunchedEffect(Unit) { FinanceLoadTask(model, tab).run() }

    // Options are rebuilt on every recomposition, so the Banking option appears as soon as
    // model.bankVisible turns true.
    val options = buildList {
        add(PageBarSwitcher.Option("income", "Income"))
        add(PageBarSwitcher.Option("expenses", "Expenses"))
        if (model.bankVisible) add(PageBarSwitcher.Option("banking", "Banking"))
    }
    // Selecting a tab updates the state, saves the id with apply() (an asynchronous write) and,
    // only for "banking", starts loadBanking in the screen's coroutine scope. That scope is
    // cancelled when the screen leaves composition.
    val switcher = PageBarSwitcher(
        options = options,
        selected = tabId,
        label = "Finance",
        select = { id ->
            tabId = id
            EverythingApp.prefs.edit().putString(TAB_KEY, id).apply()
            if (id == "banking") scope.launch { model.loadBanking() }
        },
    )
    Page(
        title = "Finance",
        actions = listOf(
            PageBarAction("Search", Icon.search, isOn = searching) {
                // Turning search off also sets model.search to an empty string, so the query does
                // not linger the next time search is opened.
                searching = !searching
                if (!searching) model.search = ""
            },
        ),
    ) { pad ->
        PullRefresh(
            onRefresh = { FinanceLoadTask(model, tab).run() },
            topInset = pad.calculateTopPadding(),
        ) {
            // FinanceScreenPullRefreshContent bundles the padding, switcher, navigation, scope,
            // model, search state, focus requester and tab. Content() is then called with that
            // bundle as the receiver.
            with(FinanceScreenPullRefreshContent(pad, switcher, nav, scope, model, searchingState, focus, tab)) { Content() }
        }
    }
}

@Composable
fun FinSectionLabel(text: String) {
    // Section heading in 13sp semibold ink at 60% alpha, inset by the gutter and padded 10dp on
    // top.
    Text(
        text,
        style = Type.sans(
            size = 13.sp,
            weight = FontWeight.SemiBold,
            color = Palette.ink.copy(alpha = 0.6f),
        ),
        modifier = Modifier
            .padding(horizontal = Metrics.gutter)
            .padding(top = 10.dp),
    )
}

// Income section of the finance list: loading and empty states, the totals
// row, and a labelled group of income rows for each month.
internal fun LazyListScope.income(model: FinanceModel, open: (String) -> Unit) {
    // Three states: not loaded shows a loading item; loaded with no documents shows the empty
    // item; otherwise the totals row and the month groups follow.
    if (!model.incomeLoaded) item { IncomeLoading() }
    else if (model.incomeDocs.isEmpty()) item { IncomeEmpty() }
    else {
        item {
            // Both totals come from incomeTotal, given different start boundaries: the start of
            // this month and the start of this year.
            FinanceTotals(
                listOf(
                    "This month" to model.incomeTotal(FinanceModel.monthStart),
                    "This year" to model.incomeTotal(FinanceModel.yearStart),
                ),
                model.displayCurrency,
            )
        }
        // Each month label item is keyed "m-<month>" so it keeps its identity when the list
        // changes. The income rows under it have no explicit keys.
        model.incomeMonths.forEach { (month, list) ->
            item(key = "m-$month") { FinSectionLabel(month) }
            itemsIndexed(list) { _, doc ->
                IncomeRow(
                    doc,
                    Modifier
                        .padding(horizontal = Metrics.gutter)
                        .tap { doc.docId()?.let { open(it) } },
                )
            }
        }
    }
}

/* ---- Expenses ---------------------------------------------------------- */

internal fun LazyListScope.expenses(m: FinanceModel, open: (String) -> Unit) {
    // Returns right after the placeholder, so no totals or vendor items are added while loading.
    if (!m.loaded) {
        item { FinanceCentered { Text("Loading…", style = Type.mono(Metrics.bodySize), color = Palette.muted) } }
        return
    }
    // The check uses the full vendors list, not visibleVendors, so a search with no matches still
    // shows the totals and heading, just with no rows.
    if (m.vendors.isEmpty()) {
        item { FinanceCentered { FinanceEmptyMessage("No vendors yet.") } }
        return
    }
    item { FinanceTotals(m.spendTotals, m.spendCurrency) }
    item { FinSectionLabel("Vendors") }
    itemsIndexed(m.visibleVendors) { _, v ->
        val id = v["id"].text ?: ""
        // monthToDate maps a vendor id to a pair: first is the amount, second the currency handed
        // to FinFormat.money.
        val mtd = m.monthToDate[id]
        Row(
            Modifier
                .padding(horizontal = Metrics.gutter)
                .fillMaxWidth()
                .clip(ContinuousShape(Metrics.listCardRadius))
                .background(Palette.listCard)
                .tap { open(id) }
                .padding(14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            VendorLogo(
                name = v["name"].text,
                domain = v["domain"].text,
                logoUrl = v["logo_url"].text,
                size = 40.dp,
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(v["name"].text ?: "Vendor", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    val caption = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f))
                    v["category"].text?.let { Text(FinFormat.capitalized(it), style = caption) }
                    // The "Last <month day>" caption only appears when lastReceipt has a date for
                    // this vendor.
                    m.lastReceipt[id]?.let { Text("Last ${FinFormat.monthDay(it)}", style = caption) }
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // No month-to-date entry counts as 0.0. Any amount that is not above zero is drawn
                // at 40% alpha, so idle vendors look faded.
                val mtdCents = mtd?.first ?: 0.0
                Text(FinFormat.money(mtdCents, mtd?.second), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = if (mtdCents > 0) 1f else 0.4f)))
                Text("this month", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
            }
        }
    }
}

@Composable
internal fun VerticalDivider() {
    // A hairline-wide vertical rule that fills the height its parent gives it, drawn in the
    // divider color.
    Box(Modifier.fillMaxHeight().width(Metrics.hairline).background(Palette.divider))
}

@Composable
internal fun VendorLogo(name: String?, domain: String?, logoUrl: String?, size: Dp) {
    // Corners are a quarter of the box size; for example, a 40dp logo gets 10dp corners over a
    // faint ink tint.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.25f)).background(Palette.ink.copy(alpha = 0.06f)),
        contentAlignment = Alignment.Center,
    ) {
        // An explicit logoUrl wins. Otherwise a non-empty domain builds a logo service URL whose
        // width and height are twice the dp value; for example, 40dp asks for 80 by 80. With
        // neither, url is null.
        val url: String? = logoUrl ?: domain?.takeIf { it.isNotEmpty() }?.let { d ->
            "https://cdn.brandfetch.io/$d/w/${(size.value * 2).toInt()}/h/${(size.value * 2).toInt()}?c=BRANDFETCH_CLIENT_ID"
        }
        // The first character of the trimmed name, uppercased; a null or blank name gives null.
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
        // With a URL, the initial stands in while the image loads and if it fails. Without a URL,
        // only the initial is drawn; with neither, the tinted box stays empty.
        if (url != null) {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(size),
                loading = { if (initial != null) Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted)) },
                error = { if (initial != null) Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted)) },
            )
        } else if (initial != null) {
            // Letter size is 40% of the box; for example, 40dp gives a 16sp initial.
            Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted))
        }
    }
}

internal fun LazyListScope.banking(model: FinanceModel, onMore: () -> Unit) {
    // Until the banking data has loaded, only a 24dp spacer and a centered spinner are shown, and
    // nothing else is added.
    if (!model.bankLoaded) {
        item { Spacer(Modifier.height(24.dp)) }
        item {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Palette.ink)
            }
        }
        return
    }
    // Once loaded, a missing bank connection shows a single message and stops there.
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
    // Fields missing from the overview fall back to 0.0 in the totals below.
    val o = model.bankOverview
    item {
        // Three cells, so FinanceTotals uses its smaller amount size. Money out goes through abs,
        // so an outflow stored as, say, -250.0 reads as 250. All three amounts are formatted as
        // USD.
        FinanceTotals(
            listOf(
                "Balance" to (o["totalBalance"].double ?: 0.0),
                "Money in" to (o["moneyIn"].double ?: 0.0),
                "Money out" to abs(o["moneyOut"].double ?: 0.0)
            ),
            "USD"
        )
    }
    // An empty accounts array skips both the "Accounts" heading and the card.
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
                // A hairline, inset 14dp, goes above every account except the first, so the lines
                // only fall between rows.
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
                            // The subtitle joins the capitalized kind and the last four digits
                            // after two bullets, separated by a middle dot. If both are missing,
                            // the text is empty.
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
    // Rows come from visibleTransactions, while the paging check below compares the full
    // transactions list with the server total.
    itemsIndexed(model.visibleTransactions) { _, txn ->
        BankTxnRow(txn, Modifier.padding(horizontal = Metrics.gutter))
    }
    // Reaching this item asks for the next page while more transactions remain on the server.
    if (model.transactions.size < model.transactionTotal) {
        // The effect is keyed on the list size, so onMore fires again only after a page grows the
        // list and while this item is composed. If a page adds nothing, the size stays the same
        // and no new request starts until the item leaves and re-enters composition.
        item {
            LaunchedEffect(model.transactions.size) { onMore() }
            // The 1dp spacer gives the trigger item a size, so the list actually lays it out and
            // composes its effect.
            Spacer(Modifier.height(1.dp))
        }
    }
}

// ---------- Empty state + totals -------------------------------------------
// View: Empty state.
@Composable
fun FinEmpty(title: String, body: String) {
    // Centered empty state: finance icon, title and muted body, with 30dp side and 50dp vertical
    // padding.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 30.dp, vertical = 50.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        IconView(Icon.navFinance, 26.dp, tint = Palette.ink.copy(alpha = 0.5f))
        Text(title, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink))
        Text(body, style = Type.sans(13.sp, color = Palette.ink.copy(alpha = 0.55f)),
            textAlign = TextAlign.Center)
    }
}

// View: Totals row. A row of label-over-amount cells in the given currency;
// with more than two cells the amounts step down to a smaller size.
@Composable
internal fun FinanceTotals(
    items: List<Pair<String, Double>>,
    currency: String?,
    modifier: Modifier = Modifier.padding(horizontal = Metrics.gutter),
) {
    // Each cell gets weight 1f, so all cells share the row width equally whatever their amount
    // length.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        items.forEach { (label, amount) ->
            Column(
                Modifier.weight(1f).background(Palette.card, ContinuousShape(16.dp)).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(label, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1)
                Text(
                    FinFormat.money(amount, currency),
                    style = Type.sans(if (items.size > 2) 16.sp else 18.sp, FontWeight.Bold, Palette.ink),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// Placeholder row of total cards: one weighted card per label, each with a skeleton value line.
@Composable
internal fun FinanceTotalsSkeleton(labels: List<String>) {
    // Uses the same gutter, 10dp spacing, card shape and padding as FinanceTotals, so swapping the
    // skeleton for real totals keeps the layout in place.
    Row(
        modifier = Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        labels.forEach { l ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .background(Palette.card, ContinuousShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    l,
                    style = Type.sans(
                        size = 12.sp, color = Palette.ink.copy(alpha = 0.55f)
                    ),
                )
                // SkelLine takes its height as a plain Float, here 18, with a fixed 80dp width.
                SkelLine(width = 80.dp, height = 18f)
            }
        }
    }
}

// Lays out a single income row: client name, document label, number and date on the left,
// amount and paid status on the right.
@Composable
fun IncomeRow(element: J, modifier: Modifier = Modifier) {
    // A missing amount counts as 0.0; that value drives the refund check and the money text.
    val amount = element["amount"].double ?: 0.0
    val type = element["type"].int
    // A type 400 document with a negative amount is shown as a refund receipt.
    val label = when {
        type == 400 && amount < 0 -> "Refund receipt"
        else -> typeLabels[type] ?: "Document"
    }
    // Cancelled documents keep their amount on screen, but struck through and faded to 35% alpha.
    val cancelled = element["cancelled"].bool

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(ContinuousShape(Metrics.listCardRadius))
            .background(Palette.listCard)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Falls back to the embedded customer's company name.
            val client = element["clientName"].string
                ?: element["customer"]["companyName"].string
                ?: "No client"
            Text(
                text = client,
                style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                val sub = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f))
                // The document number follows the label; a missing number leaves only the label
                // and a trailing space.
                Text("$label ${element["number"].string ?: ""}", style = sub, maxLines = 1)
                // The date caption only appears when the date parses.
                element["date"].date?.let { Text(FinFormat.monthDay(it), style = sub, maxLines = 1) }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                text = FinFormat.money(amount, element["currency"].string),
                style = Type.sans(14.sp, FontWeight.SemiBold, if (cancelled) Palette.ink.copy(alpha = 0.35f) else Palette.ink)
                    .copy(textDecoration = if (cancelled) TextDecoration.LineThrough else null),
            )
            // Paid or Unpaid is shown only for types 300 and 305, the Proforma and Invoice entries
            // in typeLabels.
            if (type == 300 || type == 305) {
                val paid = element["paid"].bool
                Text(
                    text = if (paid) "Paid" else "Unpaid",
                    style = Type.sans(11.sp, FontWeight.Medium, if (paid) StatusPalette.success else Palette.ink.copy(alpha = 0.5f)),
                )
            }
        }
    }
}

@Composable
private fun BankTxnRow(txn: J, modifier: Modifier = Modifier) {
    val amount = txn["amount"].double ?: 0.0
    // counterpartyName is preferred over counterparty. If both are null, the logo gets null and
    // the title reads "Transaction".
    val counterparty =
        txn["counterpartyName"].text
            ?: txn["counterparty"].text

    Row(
        modifier = modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CompanyLogo(counterparty, null, 36.dp)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                counterparty ?: "Transaction",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = Type.sans(14.sp, FontWeight.Medium, Palette.ink),
            )
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Method, category and date captions each appear only when their field is present,
                // so a row can have zero to three captions.
                txn["method"].text?.let {
                    Text(it, maxLines = 1, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                }
                txn["category"].text?.let {
                    Text(
                        FinFormat.capitalized(it),
                        maxLines = 1,
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                }
                txn["occurredAt"].date?.let {
                    Text(
                        FinFormat.monthDay(it),
                        maxLines = 1,
                        style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
                    )
                }
            }
        }

        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Positive amounts get a "+" and the success color. Zero gets no sign, and a negative
            // amount's sign is left to FinFormat.money; both use plain ink.
            val sign = if (amount > 0) "+" else ""
            Text(
                "$sign${FinFormat.money(amount, "USD")}",
                style = Type.sans(
                    14.sp,
                    FontWeight.SemiBold,
                    if (amount > 0) StatusPalette.success else Palette.ink,
                ),
            )
            // Only the exact status "pending" adds the Pending caption.
            if (txn["status"].text == "pending") {
                Text("Pending", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
            }
        }
    }
}

/**
 * Ranks a JSON item's severity so that lower numbers mean more severe: critical or error is 0,
 * warning or warn is 1, info is 2. Anything else, including a missing severity, is 3.
 */
private fun healthSeverity(element: JsonElement): Int =
    when (J(element)["severity"].text) {
        "critical", "error" -> 0
        "warning", "warn" -> 1
        "info" -> 2
        else -> 3
    }

/** Vendor-level drill-down: the vendor's summary above its expense list. */
@Composable
fun VendorDetailScreen(id: String) {
    // The context is captured here so the coroutine in openReceipt can start the viewer activity.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var vendor by remember { mutableStateOf<J?>(null) }
    var expenses by remember { mutableStateOf<List<J>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }

    // Open an expense's receipt (URL lookup → system viewer). Silent when the expense
    // has no receipt; toasts if the URL lookup fails.
    fun openReceipt(exp: J) {
        // An expense with no id does nothing and makes no request.
        val eid = exp["id"].text ?: return
        // A null receipt_url is the same test ExpenseRow's hasReceipt uses, so rows without a
        // receipt never make a request.
        if (exp["receipt_url"].isNull()) return
        scope.launch {
            // Network and parse failures are caught and become a null url, which leads to the
            // error toast below.
            val url = runCatching {
                J(Api.getJson("/api/finance/expenses/$eid/receipt-url"))["url"].text
            }.getOrNull()
            if (url == null) {
                Toasts.error("Couldn't open the receipt")
            } else {
                // If starting the viewer throws, for example because no app handles the link, the
                // failure is swallowed without a toast.
                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            }
        }
    }

    // Keyed on id, so a different vendor id reloads both the vendor and its expenses.
    LaunchedEffect(id) {
        // The two requests run at the same time; coroutineScope waits for both to finish before
        // loaded is set.
        coroutineScope {
            launch {
                vendor = runCatching { J(Api.getJson("/api/finance/vendors/$id")) }.getOrNull()
            }
            launch {
                expenses = runCatching {
                    Api.getJson("/api/finance/vendors/$id/expenses").jsonObject["expenses"]?.jsonArray.orEmpty().map { J(it) }
                }.getOrDefault(emptyList())
            }
        }
        // Set even when both requests failed. In that case vendor is null and the list below shows
        // nothing after the shimmer.
        loaded = true
    }
    Page("Vendor") { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(Metrics.gutter, padding.calculateTopPadding() + 8.dp, Metrics.gutter, padding.calculateBottomPadding() + 40.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val v = vendor
            // Before loading, five shimmer cards show. After loading, content appears only if the
            // vendor request succeeded.
            if (!loaded) {
                item { ShimmerCardList(5) }
            } else if (v != null) {
                item { VendorHeader(v) }
                item { ExpensesHeader(expenses) }
                // Fixed column headings above the expense rows; "ALL" is given 26dp width so "6
                // MO" starts at a set offset.
                item { Row(verticalAlignment = Alignment.CenterVertically) { Text("ALL", color = Ink400, fontSize = 10.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.width(26.dp)); Text("6 MO", color = Ink400, fontSize = 10.sp, fontWeight = FontWeight.SemiBold) } }
                // The empty message appears, and the itemsIndexed call that follows then adds no
                // rows.
                if (expenses.isEmpty()) item { Text("No spend recorded for this vendor.", color = Ink400, fontSize = 14.sp) }
                itemsIndexed(expenses) { _, e ->
                    ExpenseRow(e, hasReceipt = !e["receipt_url"].isNull()) { openReceipt(e) }
                }
            }
        }
    }
}

/**
 * Income documents filtered by a row's `navKey`, hidden ones left out.
 */
@Composable
fun IncomeCustomerScreen(key: String) {
    val nav = LocalNav.current
    var docs by remember { mutableStateOf<List<J>>(emptyList()) }
    // The currency starts as USD and is replaced by the response's displayCurrency when it has
    // one.
    var currency by remember { mutableStateOf("USD") }
    var loaded by remember { mutableStateOf(false) }
    // Keyed on key, so opening a different customer refetches and refilters.
    LaunchedEffect(key) {
        // A failed request leaves the list empty but still ends the loading state.
        fetchIncome()?.let { J(it) }?.let { j ->
            docs = j["documents"].array.filter { it["navKey"].text == key && !it["hidden"].bool }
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
            // The first matching document supplies the customer object for the card and the
            // linked-company check.
            val first = docs.firstOrNull()
            // return@LazyColumn stops adding items, so the skeleton or empty state is the only
            // item shown.
            if (!loaded) { item { Skeleton(verticalArrangement = Arrangement.spacedBy(12.dp)) {} }; return@LazyColumn }
            if (first == null) { item { FinEmpty("No income", "There are no income documents for this customer.") }; return@LazyColumn }
            val cust = first["customer"]
            item { CustomerCard(first, cust, docs) }
            val cid = cust["companyId"].text
            // The linked-company row needs both a companyId and a true linked flag.
            if (cid != null && cust["linked"].bool) item { LinkedCompanyRow(nav, cid) }
            item { CustomerFooter(docs, currency) }
            // Each item is keyed by its document id, or by its index when the id is missing.
            // LazyColumn requires these keys to be unique, so two documents with the same id would
            // clash.
            items(docs.size, IncomeItemsKey({ i, doc -> (doc as J)["id"].text ?: i }, docs), IncomeItemsType(docs)) { IncomeItemContent(docs)(this, it) }
        }
    }
}
