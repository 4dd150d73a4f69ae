/*
 * Renders a company's details as a support section card. A header row with logo, name and chevron
 * opens the company's route when tapped. Below it, each optional field adds one labelled row only
 * when it is present, in a fixed order. Size uses employeeRange as given, even if empty, and
 * otherwise turns employeeCount 1200 into grouped(1200.0) followed by " employees". The
 * description, if any, comes last after a divider.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.nav.LocalNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

@Composable
internal fun CompanyInfoCard(company: CustomerCompany) {
    // Read at the top of the composable so the tap lambda and the website row can capture them.
    val nav = LocalNav.current
    val context = LocalContext.current
    SupportSection(label = "Company Info") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                Modifier.fillMaxWidth().tap { nav.open("/companies/${company.id}") },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SupportCompanyLogo(company.name, company.domain, company.logoUrl, 28.dp)
                // weight(1f) gives the name all leftover width, so a long name is cut to one line
                // while the chevron stays at the right edge.
                Text(
                    company.name,
                    Modifier.weight(1f),
                    maxLines = 1,
                    style = Type.sans(14.sp, FontWeight.Medium, Palette.secondary),
                )
                IconView(Icon.chevronRight, 12.dp, tint = Palette.secondary)
            }

            // Both null and an empty string skip the row, but a whitespace-only value still shows
            // it.
            company.websiteUrl.takeIf { !it.isNullOrEmpty() }?.let { web ->
                Info(Icon.globe, "Website") { Column { CompanyInfoLink(web, context) } }
            }
            company.headquarters.takeIf { !it.isNullOrEmpty() }?.let { hq ->
                Info(Icon.mapPin, "HQ") { CompanyHqText(hq) }
            }
            company.industry.takeIf { !it.isNullOrEmpty() }?.let { ind ->
                Info(Icon.navCompanies, "Industry") { CompanyIndustryText(ind) }
            }
            company.companyType.takeIf { !it.isNullOrEmpty() }?.let { ct ->
                Info(Icon.folder, "Type") { CompanyTypeText(ct) }
            }
            (company.employeeRange ?: company.employeeCount?.let { "${SupportFormat.grouped(it.toDouble())} employees" })
                ?.let { size ->
                    Info(Icon.users, "Size") { CompanySizeText(size) }
                }
            // Unlike the string fields, only null is checked here.
            company.foundedYear?.let { year ->
                Info(Icon.calendar, "Founded") { CompanyInfoText(year) }
            }
            // Unlike the rows above, the description sets no maxLines, so it wraps in full.
            company.description.takeIf { !it.isNullOrEmpty() }?.let { desc ->
                SupportRule()
                Text(desc, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

@Composable
internal fun InfoText(s: String) {
    // With maxLines 1, a long value ends in an ellipsis instead of wrapping.
    Text(
        s,
        style = Type.sans(14.sp, color = Palette.ink),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
