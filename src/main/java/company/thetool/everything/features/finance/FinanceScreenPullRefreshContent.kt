/*
 * Builds the scrollable body of the finance page inside a BoxScope, so Content must be called from
 * within a Box. It shows a title with the page switcher, then an optional search row, then one
 * section chosen by the tab state. The search row reads the model's search text and writes each
 * edit back to it. It also requests focus through the shared FocusRequester when it appears. Taps
 * on vendors or customers navigate through AppNav, and the banking section's load-more callback
 * starts model.loadMoreTransactions on the given coroutine scope.
 */
package company.thetool.everything.features.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarSwitcher
import company.thetool.everything.ui.kit.PageTitle
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.searchPill

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinanceScreenPullRefreshContent(
    private val padding: PaddingValues,
    private val switcher: PageBarSwitcher,
    private val nav: AppNav,
    private val scope: CoroutineScope,
    private val model: FinanceModel,
    private val searching: MutableState<Boolean>,
    private val focus: FocusRequester,
    private val tab: MutableState<String>,
) {
    @Composable
    fun BoxScope.Content() {
        // The top padding comes straight from the scaffold, while the bottom padding adds 40dp to
        // it; for example, a 16dp bottom inset gives 56dp of trailing space.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 40.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { PageTitle("Finance", switcher) }
            // The search row is an item only while searching is true, so turning searching off
            // removes the row along with its effect.
            if (searching.value) {
                item {
                    // Focus request failures are ignored.
                    LaunchedEffect(Unit) {
                        // The effect is keyed on Unit, so it runs once each time the item enters
                        // composition and asks for focus again after the row is hidden and shown.
                        runCatching { focus.requestFocus() }
                    }
                    Row(
                        Modifier
                            .padding(horizontal = Metrics.gutter)
                            .fillMaxWidth()
                            .height(44.dp)
                            .searchPill()
                            .padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconView(Icon.search, 15.dp, color = Palette.ink.copy(alpha = 0.5f))
                        // The field is bound both ways: it displays model.search and assigns every
                        // change straight back to it.
                        PlainField(
                            model.search,
                            { model.search = it },
                            "Search...",
                            Modifier.weight(1f),
                            focusRequester = focus
                        )
                    }
                }
            }
            // Any tab value other than "expenses" or "banking", including an unrecognised one,
            // falls through to the income section.
            when (tab.value) {
                "expenses" -> expenses(model) { vendor -> nav.open("/finance/vendors/$vendor") }
                "banking" -> banking(model) {
                    // The callback cannot suspend, so the paging load is started as a coroutine on
                    // the screen's scope instead.
                    scope.launch {
                        model.loadMoreTransactions()
                    }
                }

                else -> income(model) { customer -> nav.open("/finance/customers/${FinanceModel.encodePath(customer)}") }
            }
        }
    }
}
