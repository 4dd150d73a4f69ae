package company.thetool.everything.features.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.SubcomposeAsyncImage
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/* ---- Expenses ---------------------------------------------------------- */

internal fun LazyListScope.expenses(m: FinanceModel, open: (String) -> Unit) {
    // Checked before the empty case, so a list that has not loaded yet never shows "No vendors
    // yet".
    if (!m.loaded) {
        item { FinanceCentered { Text("Loading…", style = Type.mono(Metrics.bodySize), color = Palette.muted) } }
        return
    }
    if (m.vendors.isEmpty()) {
        item { FinanceCentered { FinanceEmptyMessage("No vendors yet.") } }
        return
    }
    item { FinanceTotals(m.spendTotals, m.spendCurrency) }
    item { FinanceSectionHeader("Vendors") }
    itemsIndexed(m.visibleVendors) { _, v ->
        val id = v["id"].text ?: ""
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
            // The weight gives this column the space left after the logo and the amount. A long
            // name is then ellipsized instead of pushing the amount off the row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(v["name"].text ?: "Vendor", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    val caption = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f))
                    v["category"].text?.let { Text(FinFormat.capitalized(it), style = caption) }
                    m.lastReceipt[id]?.let { Text("Last ${FinFormat.monthDay(it)}", style = caption) }
                }
            }
            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Vendors with no month-to-date entry show 0, dimmed to 40% alpha.
                val mtdCents = mtd?.first ?: 0.0
                Text(FinFormat.money(mtdCents, mtd?.second), style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = if (mtdCents > 0) 1f else 0.4f)))
                Text("this month", style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f)))
            }
        }
    }
}

@Composable
internal fun FinanceTotals(totals: List<Pair<String, Double>>, currency: String, modifier: Modifier = Modifier) {
    // IntrinsicSize.Min gives the row the height of its taller column, so the fillMaxHeight
    // columns and the divider all span that same height.
    Row(
        modifier
            .padding(horizontal = Metrics.gutter, vertical = 4.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Palette.listCard)
            .height(IntrinsicSize.Min)
            .padding(16.dp),
    ) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The first entry is the month figure and is formatted in its own currency. An empty
            // list shows 0 in the fallback currency.
            val first = totals.firstOrNull()
            Text(FinFormat.money(first?.second ?: 0.0, first?.first ?: currency), style = Type.sans(17.sp, FontWeight.Bold, Palette.ink), maxLines = 1)
            Text("Spent this month", style = Type.sans(12.sp, color = Palette.muted))
        }
        VerticalDivider()
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Adds the amounts of every entry and formats the sum in the single fallback currency.
            // An empty list shows 0.
            Text(FinFormat.money(totals.sumOf { it.second }, currency), style = Type.sans(17.sp, FontWeight.Bold, Palette.ink), maxLines = 1)
            Text("This year", style = Type.sans(12.sp, color = Palette.muted))
        }
    }
}

@Composable
internal fun VerticalDivider() {
    Box(Modifier.fillMaxHeight().width(Metrics.hairline).background(Palette.divider))
}

@Composable
internal fun VendorLogo(name: String?, domain: String?, logoUrl: String?, size: Dp) {
    // The corner radius is a quarter of the size, so 40.dp gets 10.dp.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.25f)).background(Palette.ink.copy(alpha = 0.06f)),
        contentAlignment = Alignment.Center,
    ) {
        // A given logoUrl wins over the domain; an empty or null domain yields no URL. The
        // requested width and height are twice the dp size, so 40.dp asks for 80×80.
        val url: String? = logoUrl ?: domain?.takeIf { it.isNotEmpty() }?.let { d ->
            "https://cdn.brandfetch.io/$d/w/${(size.value * 2).toInt()}/h/${(size.value * 2).toInt()}?c=BRANDFETCH_CLIENT_ID"
        }
        // Null when the name is null or blank, so only the tinted background is drawn.
        val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
        if (url != null) {
            SubcomposeAsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.size(size),
                loading = { if (initial != null) Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted)) },
                error = { if (initial != null) Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted)) },
            )
        } else if (initial != null) {
            Text(initial, style = Type.sans((size.value * 0.40f).sp, color = Palette.muted))
        }
    }
}
