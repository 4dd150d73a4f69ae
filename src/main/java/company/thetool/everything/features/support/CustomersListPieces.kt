package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLine
import company.thetool.everything.ui.kit.SkeletonPulse
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

// The rows and cells of the customers list content (CustomersListContent), drawn with the customers screen's own
// pieces (status colours, money format).

/** The scrolling columns after the frozen Customer column: title and width (dp). */
internal val customerListColumns: List<Pair<String, Int>> =
    listOf("Status" to 120, "Products" to 200, "MRR" to 120, "Users" to 80, "Billing" to 120)

/** One cell of column [index] of [customerListColumns], at that column's width. */
@Composable
internal fun CustomerListCell(index: Int, content: @Composable () -> Unit) {
    Box(Modifier.width(customerListColumns[index].second.dp).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
        content()
    }
}

@Composable
internal fun CustomerMark(summary: CustomerSummary, size: Int) =
    SupportCompanyLogo(summary.company.name, summary.company.domain, summary.company.logoUrl, size.dp)

/** Active, Canceled or nothing, from the customer's subscriptions. */
@Composable
internal fun SubLabel(subs: CustomerSummary.Subs) {
    when {
        subs.active > 0 -> SupportBadge("Active", SupportColors.success)
        subs.total > 0 -> SupportBadge("Canceled")
    }
}

@Composable
internal fun CustomerProducts(products: List<String>) =
    CustomerProductStack(products, CustomersStore.data?.productImages ?: emptyMap())

/** Minor units in the workspace currency, without cents. */
internal fun Double.shortMoney(): String = SupportFormat.cents(this, CustomersStore.currency)

internal fun Int.pretty(): String = SupportFormat.grouped(toDouble())

/** Shows 100 more of the table's rows. */
@Composable
internal fun LoadMoreRow(visible: MutableIntState) {
    Text(
        "Show more",
        style = Type.sans(14.sp, FontWeight.Medium, Palette.secondary),
        modifier = Modifier.fillMaxWidth().tap { visible.intValue += 100 }.padding(vertical = 16.dp),
    )
}

@Composable
internal fun customersSkeleton() {
    SkeletonPulse { Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 12.dp)) { SkelLine(320.dp, 160.dp) } }
}
