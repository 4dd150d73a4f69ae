/*
 * Renders the people or companies directory as a lazy list, picking the list by kind. A null list
 * shows a skeleton row. An empty list shows an empty note that receives the failure state.
 * Otherwise each entry becomes a row keyed by its id.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

internal class EntityDirectoryBoxContent(
  private val listState: LazyListState,
  private val padding: PaddingValues,
  private val kind: DirectoryKind,
  private val nav: AppNav,
  private val people: MutableState<List<InboxPerson>?>,
  private val failed: MutableState<String?>,
  private val companies: MutableState<List<InboxCompany>?>,
) {
  @Composable
  operator fun BoxScope.invoke() {
    // Only bottom padding is set, at the incoming bottom padding plus 40dp: a bottom of 16dp gives
    // 56dp.
    val contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, padding.calculateBottomPadding() + 40.dp)
    LazyColumn(Modifier.fillMaxSize(), listState, contentPadding) {
      // Any kind other than People takes the companies branch.
      if (kind == DirectoryKind.People) {
        val personList = people.value
        if (personList == null) {
          item { InboxRowsSkeleton() }
        } else {
          if (personList.isEmpty()) item { PeopleEmptyNote(failed) }
          val row = PersonItemContent(personList, nav)
          // Row keys are person ids, and LazyColumn requires keys to be unique within the list.
          items(personList.size, key = { personList[it].id }) { row(this, it) }
        }
      } else {
        val companyList = companies.value
        if (companyList == null) {
          item { InboxRowsSkeleton() }
        } else {
          if (companyList.isEmpty()) item { CompaniesEmptyNote(failed) }
          val row = CompanyItemContent(companyList, nav)
          items(companyList.size, key = { companyList[it].id }) { row(this, it) }
        }
      }
    }
  }
}
