package company.thetool.everything.features.finance

import android.net.Uri
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/**
 * Feature for the finance screens: the landing screen and vendor/customer detail.
 */
object FinanceFeature : Feature() {
    override val id = "finance"

    override fun screen(href: Href): Screen? {
        // Null lets another feature claim hrefs it doesn't recognise.
        if (href.first != "finance") return null
        val p = href.parts
        return when {
            // "finance" landing
            p.size == 1 -> Screen { FinanceScreen() }
            // "finance/vendors/{name}"
            p.size == 3 && p[1] == "vendors" -> Screen { VendorDetailScreen(p[2]) }
            // "finance/customers/{name}", with the name URL-encoded.
            p.size == 3 && p[1] == "customers" -> Screen {
                // Only customer names are URL-decoded; vendor names are passed as they stand.
                IncomeCustomerScreen(Uri.decode(p[2]))
            }
            else -> null
        }
    }
}
