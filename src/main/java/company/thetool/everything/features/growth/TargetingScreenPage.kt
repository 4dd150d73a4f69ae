/*
 * Renders the targeting screen body inside a PullRefresh container. On each composition it builds
 * a TargetingScreenPullContent from every value it was given and draws it as the refreshable
 * content. The pull action is a TargetingScreenRefresh built over the same failure, company,
 * persona and match-count states that the content reads.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.PinnedTableScroll
import company.thetool.everything.ui.kit.PullRefresh

import kotlinx.coroutines.CoroutineScope

internal class TargetingScreenPage(
  private val failureState: MutableState<String?>,
  private val companiesState: MutableState<List<SJ>?>,
  private val personasState: MutableState<List<SJ>?>,
  private val matchCountsState: MutableState<Map<String, SJ>>,
  private val tableScroll: PinnedTableScroll,
  private val scope: CoroutineScope,
  private val shownPersonas: List<SJ>,
  private val shownCompanies: List<SJ>,
  private val tabState: MutableState<String>,
  private val searchState: MutableState<String>,
  private val editingPersonaState: MutableState<SJ?>,
  private val editingCompanyState: MutableState<SJ?>,
) {
  @Composable
  operator fun invoke(
    boxScope: BoxScope,
    padding: PaddingValues,
  ) {
    // remember without keys keeps the first TargetingScreenRefresh made at this point in the
    // composition, so later recompositions reuse it even if this page was rebuilt with other state
    // objects.
    val refresh = remember {
      TargetingScreenRefresh(
        failureState = failureState,
        companiesState = companiesState,
        personasState = personasState,
        matchCountsState = matchCountsState,
      )
    }
    // PullRefresh gets only the top inset; the content gets the whole padding and applies top and
    // bottom itself, and the content lambda's receiver is handed on as its BoxScope.
    PullRefresh(
      refresh = refresh,
      contentPadding = padding.calculateTopPadding(),
      content = {
        TargetingScreenPullContent(
          padding = padding,
          tableScroll = tableScroll,
          scope = scope,
          shownPersonas = shownPersonas,
          shownCompanies = shownCompanies,
          companiesState = companiesState,
          personasState = personasState,
          tabState = tabState,
          searchState = searchState,
          failureState = failureState,
          matchCountsState = matchCountsState,
          editingPersonaState = editingPersonaState,
          editingCompanyState = editingCompanyState,
        )(this)
      },
    )
  }
}
