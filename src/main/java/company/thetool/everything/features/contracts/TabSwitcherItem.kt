/*
 * Page title row with a two-option switcher for the "emails" and "contracts" tab keys, writing the
 * chosen value straight into the shared tab state.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle

@Composable
internal fun LazyItemScope.TabSwitcherItem(tab: MutableState<String>) {
    PageTitle(
        title = "Templates",
        right = PageBarSwitcher(
            options = listOf(
                PageBarSwitcher.Option("emails", "Messaging"),
                PageBarSwitcher.Option("contracts", "Contracts"),
            ),
            value = tab.value,
            "Templates",
            selected = if (tab.value == "emails") "Messaging" else "Contracts",
            onChange = { tab.value = it },
        ),
    )
}
