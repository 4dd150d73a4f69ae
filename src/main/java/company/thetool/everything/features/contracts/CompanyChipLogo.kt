/*
 * Shows a company record's logo at 18 dp, passing its name and domain to CompanyLogo.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.CompanyLogo

internal class CompanyChipLogo(private val record: CPickedRecord) {
    @Composable
    operator fun invoke() {
        CompanyLogo(record.name, record.domain, 18.dp)
    }
}
