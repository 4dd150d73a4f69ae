/*
 * Lays out the targeting screen as one LazyColumn. A title, tab switcher and search field always
 * come first, followed by one body chosen from the load state. Until both the company and the
 * persona list are non-null, the body is a failure item when a failure message is set, and
 * otherwise an eight-row skeleton shaped like the current tab. Once both are loaded, the body is
 * an empty-state item or a pinned table built from shownPersonas or shownCompanies rather than the
 * raw state lists. Tapping a table row stores that row in editingPersonaState or
 * editingCompanyState.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.SkelCell
import company.thetool.everything.ui.kit.SkelColumn
import company.thetool.everything.ui.kit.pinnedTable
import company.thetool.everything.ui.kit.pinnedTableSkeleton

import kotlinx.coroutines.CoroutineScope

internal class TargetingScreenPullContent(
  private val padding: PaddingValues,
  private val tableScroll: PinnedTableScroll,
  private val scope: CoroutineScope,
  private val shownPersonas: List<SJ>,
  private val shownCompanies: List<SJ>,
  private val companiesState: MutableState<List<SJ>?>,
  private val personasState: MutableState<List<SJ>?>,
  private val tabState: MutableState<String>,
  private val searchState: MutableState<String>,
  private val failureState: MutableState<String?>,
  private val matchCountsState: MutableState<Map<String, SJ>>,
  private val editingPersonaState: MutableState<SJ?>,
  private val editingCompanyState: MutableState<SJ?>,
) {
  @Composable
  operator fun invoke(boxScope: BoxScope) {
    val modifier = Modifier
        .fillMaxSize()
    // Only the bottom inset is enlarged, by a fixed 110.dp; for example, an outer bottom padding
    // of 24.dp becomes 134.dp, while the top inset is used unchanged.
    val contentPadding = PaddingValues(top = padding.calculateTopPadding(), bottom =
        padding.calculateBottomPadding() + 110.dp)
    LazyColumn(
      modifier = modifier,
      contentPadding = contentPadding,
      content = {
        buildTargetingContent(
          scroll = tableScroll,
          shownPersonas = shownPersonas,
          shownCompanies = shownCompanies,
          companiesState = companiesState,
          personasState = personasState,
          tabState = tabState,
          searchState = searchState,
          failureState = failureState,
          scope = scope,
          matchCountsState = matchCountsState,
          editingPersonaState = editingPersonaState,
          editingCompanyState = editingCompanyState,
        )
      },
    )
  }

  /**
   * The values of companiesState, personasState, failureState and tabState are read while the lazy
   * list content runs, so the branch chosen below follows later changes to those states.
   */
  private fun LazyListScope.buildTargetingContent(
    scroll: PinnedTableScroll,
    shownPersonas: List<SJ>,
    shownCompanies: List<SJ>,
    companiesState: MutableState<List<SJ>?>,
    personasState: MutableState<List<SJ>?>,
    tabState: MutableState<String>,
    searchState: MutableState<String>,
    failureState: MutableState<String?>,
    scope: CoroutineScope,
    matchCountsState: MutableState<Map<String, SJ>>,
    editingPersonaState: MutableState<SJ?>,
    editingCompanyState: MutableState<SJ?>,
  ) {
    // The fixed keys "title", "tabs" and "search" keep these three items' identity stable
    // whichever body follows them.
    item(
      key = "title",
      contentType = null,
      content = targetingTitle,
    )
    item(
      key = "tabs",
      contentType = null,
      content = {
        TargetingScreenTabs(
          companiesState = companiesState,
          personasState = personasState,
          tabState = tabState,
        )
      },
    )
    item(
      key = "search",
      contentType = null,
      content = { TargetingScreenSearch(searchState = searchState, tabState = tabState) },
    )

    // Both lists have to arrive before the table or the empty state is shown.
    val loaded = companiesState.value != null && personasState.value != null
    // The failure is read once into a local so that the check and the item it selects see the same
    // value.
    val failure = failureState.value
    // A failure message replaces the body only while loading is incomplete. For example, with
    // companies loaded, personas still null and a failure set, the fail item shows. Once both
    // lists are loaded, a set failure no longer hides the table or the empty state.
    if (!loaded && failure != null) {
      item(
        key = "fail",
        contentType = null,
        content = { TargetingScreenFail(failureState = failureState) },
      )
    } else if (!loaded) {
      val companySkeletonColumns = listOf<SkelColumn>(
        SkelColumn(title = "Name", width = 200.dp, cell = SkelCell.Bar),
        SkelColumn(title = "Tier", width = 80.dp, cell = SkelCell.Pill),
        SkelColumn(title = "Industries", width = 200.dp, cell = SkelCell.Chips),
        SkelColumn(title = "Size", width = 120.dp, cell = SkelCell.Short),
        SkelColumn(title = "Geographies", width = 180.dp, cell = SkelCell.Chips),
        SkelColumn(title = "Matches", width = 90.dp, cell = SkelCell.Short),
      )
      val personaSkeletonColumns = listOf<SkelColumn>(
        SkelColumn(title = "Name", width = 200.dp, cell = SkelCell.Bar),
        SkelColumn(title = "Tier", width = 80.dp, cell = SkelCell.Pill),
        SkelColumn(title = "Position", width = 110.dp, cell = SkelCell.Short),
        SkelColumn(title = "Titles", width = 200.dp, cell = SkelCell.Chips),
        SkelColumn(title = "Goal", width = 150.dp, cell = SkelCell.Bar),
        SkelColumn(title = "In companies", width = 200.dp, cell = SkelCell.Chips),
      )
      // A tab value of exactly "companies" picks the company skeleton; any other value picks the
      // persona shape. Eight placeholder rows are drawn with no header.
      pinnedTableSkeleton(
        scroll = scroll,
        pinWidth = 200.dp,
        columns = if (tabState.value == "companies") companySkeletonColumns else personaSkeletonColumns,
        rows = 8,
        showsHeader = false,
      )
    } else {
      // Both lists are non-null here, so this is reached only when both are empty. If just one of
      // them is empty, the table branch still runs and may show zero rows.
      if (companiesState.value.isNullOrEmpty() && personasState.value.isNullOrEmpty()) {
        item(
          key = "empty",
          contentType = null,
          content = {
            TargetingScreenEmpty(
              scope = scope,
              failureState = failureState,
              companiesState = companiesState,
              personasState = personasState,
              matchCountsState = matchCountsState,
            )
          },
        )
      } else {
        val tab = tabState.value
        // Only the exact value "personas" shows the persona table; any other tab value falls
        // through to the company table.
        if (tab == "personas") {
          // Rows are keyed by each item's "id" string, so ids must be unique within shownPersonas,
          // because a lazy list rejects duplicate keys.
          pinnedTable<SJ>(
            rows = shownPersonas,
            key = { it.get("id").str },
            scroll = scroll,
            pinWidth = 200.dp,
            rowHeight = 56.dp,
            pin = { TargetingScreenPersonaColumns(it) },
            onTap = { persona ->
              val value = persona
              editingPersonaState.value = value
              Unit
            },
            header = { TargetingScreenPersonaHeader() },
            cells = { persona -> TargetingScreenPersonaRow(persona = persona, companiesState = companiesState) },
          )
        } else {
          // Company cells read matchCountsState, while persona cells read companiesState. The same
          // unique-id rule applies to shownCompanies.
          pinnedTable<SJ>(
            rows = shownCompanies,
            key = { it.get("id").str },
            scroll = scroll,
            pinWidth = 200.dp,
            rowHeight = 56.dp,
            pin = { TargetingScreenCompanyColumns(it) },
            onTap = { company ->
              val value = company
              editingCompanyState.value = value
              Unit
            },
            header = { TargetingScreenCompanyHeader() },
            cells = { company -> TargetingScreenCompanyRow(company = company, matchCountsState = matchCountsState) },
          )
        }
      }
    }
  }
}
