/*
 * Each helper adds exactly one item to a lazy list, so a caller can place skeleton placeholders or
 * an empty-state message in the same list as results.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** Skeleton placeholder rows as a single list item. */
internal fun LazyListScope.skeletonRowsItem() {
    // The whole skeleton block is one list entry, not one entry per placeholder row.
    item { SearchSkeletonRows() }
}

/** Centered empty-state text as a single list item. */
internal fun LazyListScope.noResultsItem() {
    item {
        // Small sans text in the palette's ink color.
        val style = Type.sans(13.sp, color = Palette.ink)
        // Full width lets the centered alignment span the list, and the vertical padding separates
        // the message from neighboring items.
        Text(
            "No results found.",
            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
            textAlign = TextAlign.Center,
            style = style
        )
    }
}
