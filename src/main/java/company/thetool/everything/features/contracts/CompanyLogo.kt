/*
 * Shows a picked company record as an 18 dp kit logo built from its name and domain.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.CompanyLogo

@Composable
internal fun CompanyLogo(company: CPickedRecord) {
    CompanyLogo(name = company.name, domain = company.domain, size = 18.dp)
}
