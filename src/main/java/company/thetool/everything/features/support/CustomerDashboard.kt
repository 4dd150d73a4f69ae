/*
 * Builds the customer dashboard: a scrollable row of filter chips, a card holding one chart, and a
 * row of metric pills. All state lives on the CustomersStore object, and every composable here
 * reads it and writes back to it directly: timeframe, custom dates, selected companies and
 * products, the cumulative flag and chartMode. CustomerDashboardView works out the scope, the
 * current and previous ranges and the revenue distribution once. It passes them to DashChart and
 * DashPills so the chart and the pills use the same inputs. Tapping a pill sets chartMode, which
 * picks the chart that is drawn and the pill that is highlighted, and the filter chips open
 * CustomerFilterPicker as a sheet.
 */
package company.thetool.everything.features.support

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.settings.SettingsSwitch
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.DateParts
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.GlassMenu
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.OatButton
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SheetHeader
import company.thetool.everything.ui.kit.StandardSheet
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard

import java.util.Locale

import kotlin.math.abs
import kotlin.math.round
import kotlin.math.roundToInt

// =============================================================================
// Customer dashboard — filter chips + charts + metric pills.
// =============================================================================

@Composable
private fun modeColor(mode: CustomerChartMode): Color = when (mode) {
    // Mrr and Arr share one color because ARR is drawn from the same MRR series times 12. The same
    // color tints a pill's dot and the single line drawn for that mode, so a pill matches its
    // chart.
    CustomerChartMode.Mrr, CustomerChartMode.Arr -> SupportColors.slate.current()
    CustomerChartMode.Revenue -> SupportColors.sage.current()
    CustomerChartMode.Count -> SupportColors.sand.current()
    CustomerChartMode.Customers -> SupportColors.mauve.current()
    CustomerChartMode.Seats -> SupportColors.teal.current()
    CustomerChartMode.Distribution -> SupportColors.moss.current()
    CustomerChartMode.Churn -> SupportColors.terracotta.current()
}

@Composable
fun CustomerDashboardView() {
    val store = CustomersStore
    // A null value shows no sheet, and a non-null value is passed to CustomerFilterPicker as its
    // kind. Only "customers" selects the customer list, so any other string shows the products
    // list.
    var showingPicker by remember { mutableStateOf<String?>(null) }
    val scope = store.dashboardScope
    val range = store.range
    // The previous range is used only by the pills whose change compares one period against the
    // one before it.
    val prev = CustomerMetrics.previous(range)
    // The distribution is computed once here and shared by the bar chart, the top-share lines and
    // the Revenue Saturation pill.
    val distribution = CustomerMetrics.distribution(scope.pays, scope.subs, scope.customers, range)

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The heading is the chart mode's label with the period label appended.
        Text(store.chartMode.label + CustomerMetrics.periodLabel(store.timeframe, range),
            style = Type.sans(13.sp, FontWeight.Medium, Palette.secondary))

        // The row scrolls sideways so the extra date pickers and filter chips never squeeze the
        // other chips.
        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Timeframe menu.
            GlassMenu(triggerContent = {
                DashChip {
                    Text(store.timeframe.label, style = Type.sans(12.sp, color = Palette.ink), maxLines = 1)
                }
            }) {
                for (tf in CustomerTimeframe.entries) {
                    // The current timeframe is marked selected, and choosing an item writes the
                    // new timeframe to the store.
                    item(tf.label, selected = tf == store.timeframe) { store.timeframe = tf }
                }
            }
            // The two date pickers appear only for the Custom timeframe.
            if (store.timeframe == CustomerTimeframe.Custom) {
                // When no custom start is set, the picker shows the start of the current range.
                // atStartOfDay turns the date into a date-time for the picker, and toLocalDate
                // keeps only the date part of the picked value.
                BrandDatePicker(value = (store.customStart ?: range.start).atStartOfDay(),
                    onChange = { store.customStart = it.toLocalDate() }, parts = DateParts.Date)
                Text("–", style = Type.sans(11.sp, color = Palette.secondary))
                BrandDatePicker(value = (store.customEnd ?: range.end).atStartOfDay(),
                    onChange = { store.customEnd = it.toLocalDate() }, parts = DateParts.Date)
            }
            // The customer chip is hidden when the store has no customers to filter.
            if (store.customers.isNotEmpty()) {
                Box(Modifier.tap { showingPicker = "customers" }, contentAlignment = Alignment.TopStart) {
                    DashChip {
                        // The logo and name appear only when exactly one company is selected and
                        // its id matches a loaded customer. Otherwise the chip falls back to the
                        // icon and a count, or "All customers" when nothing is selected.
                        val single = if (store.selectedCompanies.size == 1) store.customers.firstOrNull { it.company.id in store.selectedCompanies } else null
                        if (single != null) {
                            SupportCompanyLogo(single.company.name, single.company.domain, single.company.logoUrl, 14.dp)
                            Text(single.company.name, style = Type.sans(12.sp, color = Palette.ink),
                                maxLines = 1)
                        } else {
                            IconView(Icon.navCompanies, 12.dp)
                            Text(if (store.selectedCompanies.isEmpty()) "All customers" else "${store.selectedCompanies.size} customers",
                                style = Type.sans(12.sp, color = Palette.ink))
                        }
                    }
                }
            }
            // A null data object or an empty product list hides the products chip.
            if (store.data?.products?.isNotEmpty() == true) {
                Box(Modifier.tap { showingPicker = "products" }, contentAlignment = Alignment.TopStart) {
                    DashChip {
                        IconView(Icon.navProducts, 12.dp)
                        val sp = store.selectedProducts
                        // The label reads "All products" when the set is empty, shows the single
                        // product's name for one, and shows a count for more.
                        Text(when {
                            sp.isEmpty() -> "All products"
                            sp.size == 1 -> sp.first()
                            else -> "${sp.size} products"
                        }, style = Type.sans(12.sp, color = Palette.ink), maxLines = 1)
                    }
                }
            }
        }

        Column(Modifier.webCard(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The Cumulative switch is shown only for dual modes. DashChart reads store.cumulative
            // to choose between running totals and per-period values.
            if (store.chartMode.isDual) {
                Row(Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Cumulative", style = Type.sans(11.sp, color = Palette.secondary))
                    SettingsSwitch(on = store.cumulative, accessibilityLabel = "Cumulative") { store.cumulative = it }
                }
            }
            DashChart(scope, range, distribution)
            // The top-share summary appears only in Distribution mode with at least one data
            // point.
            if (store.chartMode == CustomerChartMode.Distribution && distribution.isNotEmpty()) {
                SupportFlow(spacing = 10.dp) {
                    for (p in listOf(10, 25, 50)) {
                        // A null result from topShare skips that percentile, so fewer than three
                        // lines may be shown.
                        val t = CustomerMetrics.topShare(distribution, p) ?: continue
                        // Both percentages are rounded to whole numbers, so 41.6 is shown as 42.
                        Text("Top $p% = ${t.cumulRevenuePct.roundToInt()}% revenue · ${t.cumulUsersPct.roundToInt()}% users",
                            style = Type.sans(12.sp, color = Palette.secondary))
                    }
                }
            }
            DashPills(scope, range, prev, distribution)
        }
    }

    // The sheet is placed outside the column and appears whenever a kind is set. Dismissing it
    // resets the kind to null, which closes the sheet.
    showingPicker?.let { kind -> CustomerFilterPicker(kind) { showingPicker = null } }
}

@Composable
private fun DashChip(content: @Composable RowScope.() -> Unit) {
    // This is a 32dp outlined capsule with the caller's content followed by a down chevron,
    // marking the chip as something that opens a menu or picker.
    Row(Modifier.height(32.dp).clip(capsule).border(1.dp, Palette.hairline, capsule)
        .padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        content()
        IconView(Icon.chevronDown, 10.dp, tint = Palette.secondary)
    }
}

@Composable
private fun EmptyChart(text: String, height: Int) {
    // The height is given in dp so the placeholder fills the same space as the chart it replaces:
    // 240 for the distribution bars and 170 for the line charts.
    Box(Modifier.fillMaxWidth().height(height.dp), contentAlignment = Alignment.Center) {
        Text(text, style = Type.sans(14.sp, color = Palette.secondary))
    }
}

@Composable
private fun DashChart(scope: CustomersStore.Scope, range: CustomerRange,
                      distribution: List<CustomerDistPoint>) {
    val store = CustomersStore
    val mode = store.chartMode
    when (mode) {
        CustomerChartMode.Distribution -> {
            // Only the first 20 distribution entries are plotted, while the pills and the
            // top-share lines use the whole list.
            val data = distribution.take(20)
            if (data.isEmpty()) EmptyChart("No revenue or user data to display", 240)
            else SupportBarChart(data.map { it.name to it.revenue }, modeColor(mode),
                Modifier.fillMaxWidth().heightIn(min = 240.dp)) { SupportFormat.axisDollars(it) }
        }
        CustomerChartMode.Churn -> {
            // The churn chart draws three percentage lines: revenue in terracotta, customers in
            // sand and users in sage.
            val pts = CustomerMetrics.churn(scope.subs, scope.pays, scope.customers, range)
            SupportLineChart(pts.map { it.label }, listOf(
                SupportColors.terracotta.current() to pts.map { it.revenuePct },
                SupportColors.sand.current() to pts.map { it.customerPct },
                SupportColors.sage.current() to pts.map { it.userPct }),
                Modifier.fillMaxWidth().height(170.dp), false) { "${String.format(Locale.US, "%.1f", it)}%" }
        }
        else -> {
            // Distribution and Churn are handled above, so the final else branch only satisfies
            // when. ARR reuses mrrSeries with a 12.0 multiplier, and Revenue and Count share
            // paymentSeries, with the flag choosing between them.
            val series: List<CustomerDualPoint> = when (mode) {
                CustomerChartMode.Mrr -> CustomerMetrics.mrrSeries(scope.subs, range)
                CustomerChartMode.Arr -> CustomerMetrics.mrrSeries(scope.subs, range, 12.0)
                CustomerChartMode.Revenue -> CustomerMetrics.paymentSeries(scope.pays, range, true)
                CustomerChartMode.Count -> CustomerMetrics.paymentSeries(scope.pays, range, false)
                CustomerChartMode.Customers -> CustomerMetrics.customerSeries(scope.pays, range)
                CustomerChartMode.Seats -> CustomerMetrics.seatSeries(scope.subs, range)
                else -> emptyList()
            }
            if (series.isEmpty()) EmptyChart("No data to display", 170)
            else SupportLineChart(series.map { it.label }, listOf(
                modeColor(mode) to series.map { if (store.cumulative) it.cumulative else it.added }),
                Modifier.fillMaxWidth().height(170.dp)) {
                // Money modes use dollar axis labels, and other modes round the value and group
                // its digits.
                if (mode.isMoney) SupportFormat.axisDollars(it) else SupportFormat.grouped(round(it))
            }
        }
    }
}

@Composable
private fun DashPills(scope: CustomersStore.Scope, range: CustomerRange, prev: CustomerRange,
                      distribution: List<CustomerDistPoint>) {
    val store = CustomersStore
    val currency = store.currency
    // These are the payments inside the current and previous ranges. They feed both the revenue
    // totals and the payment counts.
    val rev = CustomerMetrics.inRange(scope.pays, range)
    val prevRev = CustomerMetrics.inRange(scope.pays, prev)
    val revenue = rev.sumOf { it.amount }
    val prevRevenue = prevRev.sumOf { it.amount }
    // MRR, seats and customers compare the value at range.end with the value at range.start, which
    // is why they use changeWithin. Revenue, payments and churn compare the whole current range
    // with the previous one through changeVsPrev.
    val mrr = CustomerMetrics.mrr(scope.subs, range.end)
    val prevMrr = CustomerMetrics.mrr(scope.subs, range.start)
    val seats = CustomerMetrics.seats(scope.subs, range.end)
    val prevSeats = CustomerMetrics.seats(scope.subs, range.start)
    val customers = CustomerMetrics.lifetimeCustomers(scope.pays, range.end)
    val prevCustomers = CustomerMetrics.lifetimeCustomers(scope.pays, range.start)
    // top10 is the size of the top 10%, rounded up and at least 1. With 25 entries, ceil(2.5) is
    // 3, so the pill shows the cumulRevenuePct of index 2. With 5 entries, ceil(0.5) is 1, so it
    // shows index 0. The min keeps the index inside the list.
    val top10 = kotlin.math.max(1, kotlin.math.ceil(distribution.size * 0.1).toInt())
    val top10Share = if (distribution.isEmpty()) 0.0
        else distribution[kotlin.math.min(top10 - 1, distribution.size - 1)].cumulRevenuePct
    val churned = CustomerMetrics.churned(scope.subs, scope.customers, range)
    val prevChurned = CustomerMetrics.churned(scope.subs, scope.customers, prev)

    // This is a local data class that pairs each pill with the chart mode it selects, its label,
    // its value text and an optional change percentage.
    data class Pill(val mode: CustomerChartMode, val label: String, val value: String, val change: Double?)
    // The order of this list is the order of the pills on screen. The Distribution pill has no
    // change value, so it shows no arrow.
    val pills = listOf(
        Pill(CustomerChartMode.Mrr, "MRR", SupportFormat.cents(mrr, currency), CustomerMetrics.changeWithin(mrr, prevMrr)),
        Pill(CustomerChartMode.Arr, "ARR", SupportFormat.cents(mrr * 12, currency),
            CustomerMetrics.changeWithin(mrr * 12, prevMrr * 12)),
        Pill(CustomerChartMode.Revenue, "Total Revenue", SupportFormat.cents(revenue, currency),
            CustomerMetrics.changeVsPrev(revenue, prevRevenue)),
        Pill(CustomerChartMode.Count, if (rev.size == 1) "Payment" else "Payments", "${rev.size}",
            CustomerMetrics.changeVsPrev(rev.size.toDouble(), prevRev.size.toDouble())),
        Pill(CustomerChartMode.Customers, "Customers", "${customers.toInt()}",
            CustomerMetrics.changeWithin(customers, prevCustomers)),
        Pill(CustomerChartMode.Seats, "Users", "${seats.toInt()}",
            CustomerMetrics.changeWithin(seats, prevSeats)),
        Pill(CustomerChartMode.Distribution, "Revenue Saturation", "${top10Share.roundToInt()}%", null),
        Pill(CustomerChartMode.Churn, "Churned", "${churned.toInt()}",
            CustomerMetrics.changeVsPrev(churned, prevChurned)),
    )

    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        for (pill in pills) {
            // Each pill gets its own animation state by its place in the loop. Its background
            // fades to oat when its mode is the current chart mode and back to card otherwise.
            val animated = animateColorAsState(
                if (store.chartMode == pill.mode) Palette.oat else Palette.card, label = "pill")
            // The tap helper's own haptic is turned off and Haptic.selection is called directly
            // before the chart mode is switched.
            Row(Modifier.height(36.dp).widthIn(min = 120.dp).clip(capsule).background(animated.value)
                .border(1.dp, Palette.hairline, capsule)
                .tap(haptic = false) { Haptic.selection(); store.chartMode = pill.mode }
                .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The dot uses the mode color, so it matches the line color in the chart.
                Box(Modifier.size(7.dp).background(modeColor(pill.mode), CircleShape))
                Text(pill.value, style = Type.sans(12.sp, FontWeight.SemiBold, Palette.ink),
                    maxLines = 1)
                Text(pill.label, style = Type.sans(11.sp, color = Palette.secondary),
                    maxLines = 1)
                pill.change?.let { CustomerChange(it) }
            }
        }
    }
}

@Composable
fun CustomerChange(change: Double) {
    // The change is rounded first so the color, the arrow and the number all agree. For 0.4 this
    // gives 0, shown grey with no arrow. For -2.6 it gives -3, shown in the danger color with the
    // arrow turned 180 degrees and the text "3%".
    val rounded = change.roundToInt()
    val color = when {
        rounded == 0 -> Palette.secondary
        rounded > 0 -> SupportColors.success
        else -> Palette.danger
    }
    Row(horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.CenterVertically) {
        if (rounded != 0) IconView(Icon.arrowUp, 9.dp,
            Modifier.rotate(if (rounded < 0) 180f else 0f), color)
        Text("${abs(rounded)}%", style = Type.sans(10.sp, FontWeight.Medium, color))
    }
}

// MARK: - Filter picker

@Composable
private fun CustomerFilterPicker(kind: String, onDismiss: () -> Unit) {
    val store = CustomersStore
    // The search text is remembered inside the picker, so it starts empty each time the sheet
    // enters composition.
    var query by remember { mutableStateOf("") }
    val isCustomers = kind == "customers"
    StandardSheet(onDismiss, true) {
        SheetHeader(if (isCustomers) "Customer" else "Products", onClose = onDismiss)
        SupportSearchField(if (isCustomers) "Search customers…" else "Search products…",
            query, Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp)) { query = it }

        LazyColumn(Modifier.heightIn(max = 520.dp)) {
            if (isCustomers) {
                // The filter is a case-insensitive substring match on the company name, and an
                // empty query lists every customer. Company ids are the LazyColumn keys, so they
                // must be unique.
                val rows = store.customers.filter { query.isEmpty() || it.company.name.contains(query, ignoreCase = true) }
                items(rows, key = { it.company.id }) { row ->
                    CheckRow(row.company.name, row.company.id in store.selectedCompanies,
                        leading = { SupportCompanyLogo(row.company.name, row.company.domain, row.company.logoUrl, 16.dp) }) {
                        val set = store.selectedCompanies
                        // Toggling builds a new set with the id added or removed and assigns it
                        // back, rather than changing the existing set.
                        store.selectedCompanies = if (row.company.id in set) set - row.company.id else set + row.company.id
                    }
                }
            } else {
                // Product names are filtered the same way, and null data gives an empty list.
                val rows = store.data?.products?.filter { query.isEmpty() || it.contains(query, ignoreCase = true) } ?: emptyList()
                // Each product name is its own key, so product names must be unique.
                items(rows, key = { it }) { name ->
                    CheckRow(name, name in store.selectedProducts, leading = {}) {
                        val set = store.selectedProducts
                        store.selectedProducts = if (name in set) set - name else set + name
                    }
                }
            }
        }

        // Clear filter appears only when the list being shown has a selection, and it empties only
        // that list's set.
        val hasSel = if (isCustomers) store.selectedCompanies.isNotEmpty() else store.selectedProducts.isNotEmpty()
        if (hasSel) {
            Box(Modifier.fillMaxWidth().padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                OatButton("Clear filter") {
                    if (isCustomers) store.selectedCompanies = emptySet() else store.selectedProducts = emptySet()
                }
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}

@Composable
private fun CheckRow(text: String, checked: Boolean, leading: @Composable () -> Unit, onTap: () -> Unit) {
    // Each row gives selection haptic feedback itself and passes a pressScale of 1f to the tap
    // helper.
    Row(Modifier.fillMaxWidth()
        .tap(haptic = false, pressScale = 1f) { Haptic.selection(); onTap() }
        .padding(horizontal = Metrics.gutter, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // A checked box is filled with the accent color and shows a white check. An unchecked box
        // shows only a hairline outline.
        val shape = ContinuousShape(6.dp)
        Box(Modifier.size(20.dp)
            .background(if (checked) Palette.accent else Color.Transparent, shape)
            .border(1.5.dp, if (checked) Palette.accent else Palette.hairline, shape),
            contentAlignment = Alignment.Center) {
            if (checked) IconView(Icon.check, 12.dp, tint = Color.White)
        }
        // The leading slot holds the company logo in the customer list and is empty for products.
        leading()
        Text(text, style = Type.sans(15.sp, color = Palette.ink),
            textAlign = TextAlign.Start, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
