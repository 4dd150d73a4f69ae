/*
 * Builds the scrollable person-detail screen as a LazyColumn whose items depend on the load state.
 * A loaded record takes priority, then a missing record, then a failure; otherwise a skeleton
 * placeholder shows. With a record, the list shows a header, an optional company card, a tab bar,
 * the selected tab's content and, on some tabs, a sidebar. The shared MutableState holders for
 * sheet, tab, hidden-item toggle and editing drafts are handed to these children, so their changes
 * reach every reader.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

internal class PersonDetailScreenLazyContent(
   private val listState: LazyListState,
   private val padding: PaddingValues,
   private val record: JsonObject?,
   private val model: RecordDetailModel,
   private val sheet: MutableState<String?>,
   private val tab: MutableState<String?>,
   private val showHidden: MutableState<Boolean>,
   private val editingExperience: MutableState<JsonObject>,
   private val editingEducation: MutableState<JsonObject>,
) {
  @Composable
  fun Content(scope: BoxScope) {
    // The item-building lambda is rebuilt only when record or model change.
    val content: LazyListScope.() -> Unit = remember(record, model) {
      {
        if (record != null) {
            item(key = "header") {
                PersonDetailHeader(model, record, sheet, tab)
            }
            // The company card needs both a company on the model and "current_company" absent from
            // the layout's hidden cards.
            if (model.company != null && !model.layout.hiddenCards.contains("current_company")) item(key = "company") {
                PersonDetailCompanyCard(model)
            }
            item(key = "tabs") {
                PersonDetailTabs(model, tab)
            }
            // Keyed by the selected tab so switching tabs replaces the item.
            item(key = "tab-" + tab.value) {
                PersonDetailTabContent(model, record, tab, showHidden, sheet)
            }
            // The sidebar appears only on the overview and properties tabs; other tabs, or a null
            // tab, omit it.
            if (tab.value == "overview" || tab.value == "properties") item(key = "sidebar") {
                PersonDetailSidebar(model, editingExperience, sheet, editingEducation)
            }
        } else if (model.missing) {
            item(key = "missing") {
                PersonDetailMissing()
            }
        } else if (model.failure != null) {
            item(key = "failure") {
                PersonDetailFailure(model)
            }
        } else {
            item(key = "skeleton") {
                PersonDetailSkeleton()
            }
        }
      }
    }
    // Horizontal padding is a fixed 16dp, and vertical padding adds to the caller's insets; for
    // example, a 24dp top inset becomes 28dp.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = padding.calculateTopPadding() + 4.dp,
            end = 16.dp,
            bottom = padding.calculateBottomPadding() + 48.dp,
        ),
        content = content,
    )
  }
}
