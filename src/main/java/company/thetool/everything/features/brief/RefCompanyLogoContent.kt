/*
 * Shows a referenced company's logo at 20 dp from its name, domain and logo URL.
 */
package company.thetool.everything.features.brief

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.CompanyLogo

@Composable
fun RefCompanyLogoContent(company: RefCompany) {
    CompanyLogo(company.name, company.domain, 20.dp, company.logoUrl)
}
