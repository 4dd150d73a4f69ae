/*
 * Draws the customer board as one tappable card per customer summary. Each card shows the company
 * logo and name plus up to three stat lines. The store is read here only for its currency, and a
 * tap hands the company's route to the navigator.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
private fun CustomersBoardCards(
    cards: List<CustomerSummary>,
    nav: AppNav,
    store: CustomersStore,
) {
    // Cards go straight into the caller's layout with no wrapping container, so the parent sets
    // the spacing between cards. The tap modifier sits after background and before padding, so the
    // whole card, padding included, opens /customers/<company id>.
    cards.forEach { summary ->
        Column(
            Modifier
                .fillMaxWidth()
                .background(Adaptive.current(SupportColors.boardCard), ContinuousShape(12.dp))
                .tap { nav.open("/customers/${summary.company.id}") }
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The logo is drawn at 24dp from the name, domain and logo URL, and the name beside it
            // is cut to one line with an ellipsis.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SupportCompanyLogo(
                    summary.company.name,
                    summary.company.domain,
                    summary.company.logoUrl,
                    24.dp,
                )
                Text(
                    summary.company.name,
                    style = Type.sans(15.sp, FontWeight.Medium, Palette.ink),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }

            // Each stat line shows only when its value is above zero, so a company with no MRR,
            // payments or active subs shows just its logo and name.
            if (summary.subs.mrr > 0) {
                Text(
                    "${SupportFormat.cents(summary.subs.mrr, store.currency)}/mo MRR",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
            if (summary.payments.total > 0) {
                // The singular is used only for exactly one: 1 reads "1 payment" and 3 reads "3
                // payments". The active-sub line follows the same rule.
                Text(
                    "${summary.payments.total} payment${if (summary.payments.total == 1) "" else "s"}",
                    style = Type.sans(12.sp, color = Palette.secondary),
                )
            }
            if (summary.subs.active > 0) {
                Text(
                    "${summary.subs.active} active sub${if (summary.subs.active == 1) "" else "s"}",
                    style = Type.sans(10.sp, FontWeight.Medium, SupportColors.success),
                )
            }
        }
    }
}
