package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav

/**
 * Fills the refresh box with a people or companies list, chosen by kind.
 */
internal class EntityDirectoryBoxContent(
  private val listState: LazyListState,
  private val padding: PaddingValues,
  private val kind: DirectoryKind,
  private val nav: AppNav,
  private val people: MutableState<List<InboxPerson>?>,
  private val failed: MutableState<String?>,
  private val companies: MutableState<List<InboxCompany>?>,
) : Function3<BoxScope, Composer, Int, Unit> {
  override fun invoke(
    pullRefresh: BoxScope,
    composer: Composer,
    changed: Int,
  ) {
    // Skip the whole body when the caller reports no change and the composer allows skipping.
    if (changed and 17 == 16 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-1183702539, changed, -1, "company.thetool.everything.features.inbox.EntityDirectory.<anonymous>.<anonymous>.<anonymous> (InboxEntities.kt:135)")
      }
      val modifier = Modifier.fillMaxSize()
      val state = listState
      // Bottom inset plus 40.dp of extra space; for example, a 24.dp inset gives 64.dp below the
      // last row.
      val contentPadding = PaddingValues(0.dp, 0.dp, 0.dp, padding.calculateBottomPadding() + 40.dp)
      composer.startReplaceGroup(6541536)
      // The builder is rebuilt only when kind or nav changes. It reads people, failed and
      // companies through their holders each time it runs, so new values need no rebuild.
      val invalid = composer.changed(kind) or composer.changed(nav)
      var remembered = composer.rememberedValue()
      if (invalid || remembered === Composer.Empty) {
        val result: (LazyListScope) -> Unit = { scope ->
          listContent(scope, people, kind, nav, failed, companies)
        }
        composer.updateRememberedValue(result)
        remembered = result
      }
      val content = remembered as Function1<LazyListScope, Unit>
      composer.endReplaceGroup()
      LazyColumn(modifier, state, contentPadding, false, null, null, null, false, content, composer, 6, 248)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }

  companion object {
    private fun listContent(
      scope: LazyListScope,
      people: MutableState<List<InboxPerson>?>,
      kind: DirectoryKind,
      nav: AppNav,
      failed: MutableState<String?>,
      companies: MutableState<List<InboxCompany>?>,
    ) {
      // Any kind other than People shows companies.
      if (kind == DirectoryKind.People) {
        val personList = people.value
        // A null list means nothing has loaded yet, so only the loading row is shown.
        if (personList == null) {
          scope.item(
            null,
            null,
            InboxEntitiesSingletons.peopleLoading,
          )
        } else {
          // An empty list adds the empty row, which is given failed, and then adds zero items.
          if (personList.isEmpty()) {
            scope.item(
              null,
              null,
              composableLambdaInstance(-2119882717, true, PeopleEmptyItem(failed)),
            )
          }
          // Rows are keyed by id, so ids must be unique within the list; a duplicate key makes the
          // lazy list throw.
          val key = PersonItemKey({ _: Int, item: InboxPerson -> item.id }, personList)
          val contentType = PersonItemType(personList)
          val itemContent = composableLambdaInstance(-1091073711, true, PersonItemContent(personList, nav))
          scope.items(
            personList.size,
            key,
            contentType,
            itemContent,
          )
        }
      } else {
        val companyList = companies.value
        if (companyList == null) {
          scope.item(
            null,
            null,
            InboxEntitiesSingletons.companiesLoading,
          )
        } else {
          // An empty list adds the empty row, which is given failed, and then adds zero items.
          if (companyList.isEmpty()) {
            scope.item(
              null,
              null,
              composableLambdaInstance(2136547628, true, CompaniesEmptyItem(failed)),
            )
          }
          // Rows are keyed by id, so ids must be unique within the list.
          val key = CompanyItemKey({ _: Int, item: InboxCompany -> item.id }, companyList)
          val contentType = CompanyItemType(companyList)
          val itemContent = composableLambdaInstance(-1091073711, true, CompanyItemContent(companyList, nav))
          scope.items(
            companyList.size,
            key,
            contentType,
            itemContent,
          )
        }
      }
    }
  }
}
