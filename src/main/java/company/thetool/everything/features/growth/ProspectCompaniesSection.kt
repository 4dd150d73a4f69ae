/*
 * Shows the company picker bound to the query's companies, and reports each pick as a copy of the
 * query with only companies replaced. In waterfall mode with no companies, it adds a hint below
 * the picker.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class ProspectCompaniesSection(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    ProspectCompanyPicker(q.companies) { onChange(q.copy(companies = it)) }
    // Waterfall mode needs at least one account to search.
    if (q.waterfall && q.companies.isEmpty()) {
      // The hint drops out on the next recomposition once a company is added or waterfall is
      // turned off.
      Text(
          "Add the accounts to fill. Each one is searched separately.",
          style = Type.sans(size = 12.sp, color = Palette.secondary),
          modifier = Modifier.padding(top = (6).dp)
      )
    }
  }
}
