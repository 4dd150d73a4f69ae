/*
 * Lays out an insight page as a full-width scrolling list with the title as the first item,
 * followed by the caller's items.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.PageTitle

@Composable
internal fun InsightPageList(
    padding: PaddingValues,
    title: String,
    content: LazyListScope.() -> Unit,
) {
    // Only the vertical insets are taken from padding, and 48dp more at the bottom lets the last
    // item scroll clear of the edge.
    LazyColumn(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(
            top = padding.calculateTopPadding(),
            bottom = padding.calculateBottomPadding() + 48.dp,
        ),
    ) {
        // The caller's items must not reuse the key "title", since keys in one lazy list must be
        // unique.
        item(key = "title") { PageTitle(title) }
        content()
    }
}
