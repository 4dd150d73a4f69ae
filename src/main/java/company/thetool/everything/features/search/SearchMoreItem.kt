/*
 * Draws a full-width "more..." text row for a lazy list and runs the given callback when the row
 * is tapped.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.tap

/**
 * A "more..." row.
 * @param more Fires when the item is tapped.
 */
internal class SearchMoreItem(private val more: () -> Unit) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// The first padding sits outside the tappable area. The second sits inside it, so the 6dp
		// band around the text also takes taps.
		Text("more...", Modifier.fillMaxWidth().padding(horizontal = 8.dp).tap(pressScale = 1f) { more() }.padding(horizontal = 8.dp, vertical = 6.dp), style = SearchTheme.line())
	}
}
