/*
 * Draws a row of category tabs that scrolls sideways inside a lazy list. It reads the current
 * category with selectedCategory on the shared state. Each tap passes that tab's category to
 * setSelectedCategory, and the selected tab is drawn with a filled capsule.
 */
package company.thetool.everything.features.search

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

// the category tab strip.
internal class SearchTabsItem(private val state: MutableState<SearchCategory>) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		// This is read once per composition, and every tab compares itself against it.
		val s = selectedCategory(state)
		// rememberScrollState keeps the strip's scroll offset across recompositions, so a strip
		// wider than the screen can be scrolled.
		Row(
			Modifier
				.horizontalScroll(rememberScrollState())
				.padding(horizontal = 12.dp, vertical = 8.dp),
			horizontalArrangement = Arrangement.spacedBy(6.dp),
			verticalAlignment = Alignment.Top,
		) {
			for (c in SearchCategory.tabs) {
				// Only tabs equal to s are lit. If s is not in SearchCategory.tabs, no tab is lit.
				val on = c == s
				// Padding comes after tap, so the whole padded capsule is tappable and not just
				// the label.
				Box(
					Modifier
						.clip(capsule)
						.background(if (on) Adaptive.current(SearchTheme.well) else Color.Transparent)
						.tap { setSelectedCategory(state, c) }
						.padding(horizontal = 12.dp, vertical = 6.dp),
				) {
					Text(
						text = c.label,
						style = Type.sans(12.sp, FontWeight.Medium, if (on) Palette.ink else Adaptive.current(SearchTheme.pillIdle)),
					)
				}
			}
		}
	}
}
