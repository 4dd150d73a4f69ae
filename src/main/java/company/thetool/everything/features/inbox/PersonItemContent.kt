/*
 * Builds one person row for a lazy list from the person at the given index, passing its display
 * fields, avatar and open action to EntityRow.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import company.thetool.everything.nav.AppNav

internal class PersonItemContent(
  private val items: List<InboxPerson>,
  private val nav: AppNav,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val person = items[index]
    val name = person.name ?: person.email ?: "Unknown"
    // Joins whichever of job title and company name are present: both give "Designer at Studio",
    // one gives that value alone, and none gives an empty string.
    val detail = listOfNotNull(person.jobTitle, person.companyName).joinToString(" at ")
    val snippet = person.lastSnippet
    val channel = person.lastChannel
    val ts = person.lastMessageAt
    val action = remember(nav, person) { OpenPersonAction(nav, person) }
    EntityRow(name, detail, snippet ?: "", channel, ts ?: "", { PeopleAvatar(person) }, action)
  }
}
