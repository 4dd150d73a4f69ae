package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.CompanyLogo

/** Logo shown at the start of a company chip. */
@Composable
internal fun ContractCompanyChipLogo(c: J) {
    // Same 18.dp size as contact chip logos, so both rows match.
    CompanyLogo(
        c.get("name").text,
        c.get("domain").text,
        size = 18.dp,
    )
}
