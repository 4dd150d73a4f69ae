/*
 * Draws the forms list inside a pull-to-refresh wrapper and picks one body state from the caller's
 * loaded, forms and visible values. The caller owns every state holder. This composable only reads
 * them and passes search, creating and menuFor on to the row builders and actions. A refresh goes
 * through refreshForms, which is built from the same loaded and forms holders.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.nav.AppNav
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PullRefresh
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxScope.FormsScreenPage(
    loaded: MutableState<Boolean>,
    forms: MutableState<List<FormItem>>,
    scope: CoroutineScope,
    nav: AppNav,
    visible: List<FormItem>,
    searching: MutableState<Boolean>,
    search: MutableState<String>,
    creating: MutableState<Boolean>,
    menuFor: MutableState<FormItem?>,
    padding: PaddingValues,
) {
    // remember has no keys, so the callback is built once, and later recompositions keep the
    // loaded and forms holders that were first passed in.
    val refresh = remember { refreshForms(loaded, forms) }
    PullRefresh(
        onRefresh = refresh,
        topPadding = padding.calculateTopPadding(),
    ) {
        // The bottom inset gets an extra 120.dp so the last row can scroll clear of anything
        // overlaying the bottom edge, and rows sit 10.dp apart.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding(),
                bottom = padding.calculateBottomPadding() + 120.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "title") { FormsTitle() }

            if (searching.value) {
                item(key = "search") {
                    formsSearchRow(search)
                }
            }

            when {
                // The checks run in order and exactly one body item is emitted. The skeleton shows
                // until loading finishes, the empty state shows when no forms exist, and the
                // no-match row shows when filtering hides them all. For example, three loaded
                // forms with a search that matches none produce the "none" item.
                !loaded.value -> item(key = "skel") { FormsSkeleton() }
                forms.value.isEmpty() -> item(key = "empty") {
                    formsEmptyRow(scope, nav, creating)
                }
                // Rows are keyed by form id so item state stays with its form as the filter
                // changes, and each row's click and menu actions are remembered per form.
                visible.isEmpty() -> item(key = "none") { FormsNoMatch() }
                else -> items(visible, key = { it.id }) { form ->
                    GrowthListRow(
                        modifier = Modifier.padding(horizontal = Metrics.gutter),
                        onClick = remember(nav, form) { OpenFormAction(nav, form) },
                        onMore = remember(form) { OpenFormMenuAction(form, menuFor) },
                        content = { formRowContent(form) },
                    )
                }
            }
        }
    }
}
