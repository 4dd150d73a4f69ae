/*
 * Builds one company row for a lazy list by reading the company at the given index and passing its
 * display fields, avatar and open action to EntityRow.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav

internal class CompanyItemContent(
  private val items: List<InboxCompany>,
  private val nav: AppNav,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val company = items[index]
    // When name is null, the domain is used, and "Unknown" when that is null too.
    val name = company.name ?: company.domain ?: "Unknown"
    val detail = company.domain ?: ""
    val snippet = company.lastSnippet
    val channel = company.lastChannel
    val ts = company.lastMessageAt
    val action = remember(nav, company) { OpenCompanyAction(nav, company) }
    EntityRow(name, detail, snippet ?: "", channel, ts ?: "", { CompanyAvatar(company) }, action)
  }
}
