/*
 * Builds the deal screen as one lazy list whose items depend on the model's state: a loaded deal
 * yields header, tab bar and body items, else a failure note or a skeleton shows. The caller's tab
 * state is written by the tab bar and read by the body item, and each tab change is also passed to
 * RecordTabMemory under "deal". Content padding extends the given insets by 4dp at top and 48dp at
 * bottom.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.features.records.RecordTabBar
import company.thetool.everything.features.records.RecordTabMemory
import company.thetool.everything.ui.kit.EmptyNote

/** The deal list: header, tabs and the active tab's content, or a failure note or skeleton. */
@Composable
internal fun BoxScope.DealDetailBody(
    padding: PaddingValues,
    model: DealDetailModel,
    taskOpen: MutableState<Boolean>,
    tab: MutableState<String>,
) = LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(
        top = padding.calculateTopPadding() + 4.dp,
        bottom = padding.calculateBottomPadding() + 48.dp,
    ),
) {
    // Read once into a local so the null check below can smart-cast it for the header item.
    val deal = model.data
    // Loaded data wins over a failure, and the skeleton shows only when both are null.
    when {
        deal != null -> {
            item(key = "header") { DealHeaderItem(model, deal, taskOpen) }
            item(key = "tabs") {
                Box(Modifier.padding(start = 16.dp, top = 18.dp, end = 16.dp), contentAlignment = Alignment.TopStart) {
                    RecordTabBar(dealTabs, tab.value) {
                        tab.value = it
                        RecordTabMemory.set("deal", it)
                    }
                }
            }
            // The key carries the tab, so a switch from "body-overview" to another tab gives a new
            // item key and the body is replaced rather than reused.
            item(key = "body-${tab.value}") {
                Column(Modifier.padding(horizontal = 20.dp).padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Overview shows the info cards first; other tabs show
                    // their tab content with the info cards beneath.
                    if (tab.value == "overview") {
                        DealInfoCards(model)
                        DealOverview(model)
                    } else {
                        DealTabContent(model, tab.value)
                        DealInfoCards(model)
                    }
                    // The sidebar comes last on every tab.
                    DealSidebar(model)
                }
            }
        }
        model.failure != null -> item(key = "failure") { EmptyNote("Couldn't open this deal", model.failure) }
        else -> item(key = "skeleton") { DealDetailSkeleton() }
    }
}
