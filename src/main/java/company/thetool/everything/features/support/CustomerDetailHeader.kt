/*
 * Fetches a customer's detail into Compose state holders and draws the company header for that
 * screen. loadCustomerDetail starts the workspace currency fetch, runs the detail request, records
 * either the data or an error message, and only then waits for the currency. Header reads only its
 * CustomerCompany and reports domain taps through its callback.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope

/** Loads the detail while the currency is fetched alongside; the currency is set once both are done. */
internal suspend fun loadCustomerDetail(
    id: String,
    data: MutableState<CustomerDetailData?>,
    failure: MutableState<String?>,
    currency: MutableState<String>,
) = supervisorScope {
    // Started before the detail request so both run at once; supervisorScope keeps a failure here
    // from cancelling the detail call, though await below rethrows it.
    val cur = async { WorkspaceCurrencyLoader()() }
    try {
        // On failure data keeps whatever value it already held; only failure changes.
        data.value = SupportService.customerDetail(id)
        // Clears an error left by an earlier failed attempt once a load succeeds.
        failure.value = null
    } catch (e: Exception) {
        // The fallback text is used when the exception carries no message.
        failure.value = e.message ?: "Something went wrong"
    }
    // Reached whether the detail succeeded or failed, so the currency is written only after both
    // are finished.
    currency.value = cur.await()
}

/**
 * For example, id "42" opens "/companies/42".
 */
internal fun openCompanyProfile(nav: AppNav, id: String) = nav.open("/companies/$id")

/** 56dp logo beside a 22sp semibold name, with the domain link and industry below. */
@Composable
internal fun Header(company: CustomerCompany, onLinkClick: (String) -> Unit) {
    Row(
        modifier = Modifier.padding(horizontal = Metrics.gutter)
            .padding(top = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SupportCompanyLogo(company.name, company.domain, company.logoUrl, size = 56.dp)
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Long names wrap to a second line, then end with an ellipsis.
            Text(
                text = company.name,
                style = Type.sans(22.sp, FontWeight.SemiBold, Palette.ink),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                company.domain?.let { domain ->
                    Text(
                        text = domain,
                        style = Type.sans(14.sp, color = Palette.secondary),
                        maxLines = 1,
                        modifier = Modifier.tap(onClick = { onLinkClick("https://$domain") }),
                    )
                }
                company.industry?.let { industry ->
                    Text(
                        text = industry,
                        style = Type.sans(14.sp, color = Palette.secondary),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
