/*
 * Builds the targeting tab bar, pairing each tab key with a label that counts the loaded companies
 * or personas, and sends each selection to chooseTab on the shared tab state.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.features.settings.SJ

internal class TargetingScreenTabsItem(val companies: (MutableState<List<SJ>?>), val personas: (MutableState<List<SJ>?>), val tab: (MutableState<String>)) {
    @Composable
    fun LazyItemScope.Content() {
        // A list that has not loaded yet (null) counts as 0, giving "Target Companies (0)".
        val tabs = listOf(
            "companies" to "Target Companies (${companies.readCompanies()?.size ?: 0})",
            "personas" to "Target Personas (${personas.readPersonas()?.size ?: 0})",
        )
        GrowthTabs(tabs = tabs, selected = tab.readTab(), onSelect = { tab.chooseTab(it) })
    }
}
