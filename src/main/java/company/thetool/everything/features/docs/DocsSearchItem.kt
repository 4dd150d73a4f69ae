/*
 * Renders a search field bound both ways to the query state. The field shows query.value, and each
 * edit writes back into it, so any reader of query updates as the user types.
 */
package company.thetool.everything.features.docs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.SearchField

@Composable
fun DocsSearchItem(query: MutableState<String>) {
    Box(
            modifier = Modifier.padding(horizontal = DocLayout.gutter).padding(bottom = 10.dp),
            contentAlignment = Alignment.TopStart
    ) {
        SearchField(
                value = query.value,
                onChange = { query.value = it },
                placeholder = "Search docs...",
                height = 40.dp
        )
    }
}
