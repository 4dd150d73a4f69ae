/*
 * Draws a section heading for a lazy list. Every section except the first gets a thin divider line
 * above its title.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Adaptive

internal class SearchSectionHeader(private val index: Int, private val section: SSection) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// With index 0 there is no divider, so the list opens straight on the heading. Later
		// sections get a 1dp line inset 12dp from each side.
		if (index > 0) Box(
			Modifier
				.padding(horizontal = 12.dp)
				.fillMaxWidth()
				.height(1.dp)
				.background(Adaptive.current(SearchTheme.border)),
		)
		// The first heading has no divider above it, so it gets 10dp of top padding instead of
		// 6dp.
		Text(section.title, Modifier.padding(start = 16.dp, top = if (index == 0) 10.dp else 6.dp, bottom = 6.dp), style = SearchTheme.heading())
	}
}
