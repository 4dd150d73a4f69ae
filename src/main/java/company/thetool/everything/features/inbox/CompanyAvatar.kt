/*
 * Draws a company's logo at 40 dp from its name and domain.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.CompanyLogo

@Composable
internal fun CompanyAvatar(c: InboxCompany) {
    CompanyLogo(c.name, c.domain, 40.dp)
}
