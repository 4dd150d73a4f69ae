/*
 * Draws the company tab bar as a lazy list item padded 20 dp from the top; choosing a tab writes
 * its key into the tab state.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Company tab bar.
 */
internal class CompanyTabBarItem(private val model: RecordDetailModel, private val tab: MutableState<String>) {

    @Composable
    fun LazyItemScope.Content() {
        Box(modifier = Modifier.padding(top = 20.dp), contentAlignment = Alignment.TopStart) {
            // Reading tab.value here makes the item recompose on each tab change, rebuilding the
            // tab list from the model.
            val tabs = companyTabs(model, tab.value)

            RecordTabBar(tabs, tab.value,
                    { key -> tab.value = key })
        }
    }
}
