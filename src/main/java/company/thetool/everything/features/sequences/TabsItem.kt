/*
 * Draws the detail tab selector as a lazy list item, showing detailTabs with tab.value marked as
 * selected. A picked tab goes through setTab with the model and tab state, which is the same path
 * BucketsItem uses for its fixed "people" switch.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Metrics

internal class TabsItem(
    private val model: SeqDetailModel,
    private val tab: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Horizontal padding follows the shared gutter metric, and a separate 20dp top padding
        // adds space above the tabs.
        Box(
            Modifier
                .padding(horizontal = Metrics.gutter, vertical = 0.dp)
                .padding(top = 20.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            SeqSegmentedTabs(
                detailTabs,
                tab.value,
            ) { setTab(model, tab, it) }
        }
    }
}
