/*
 * Renders one row of a lazy list from an item picked by index out of a fixed list, showing an
 * icon, a single-line title and an optional single-line description. The lazy list calls invoke
 * once per index, and a tap on the row passes that item to the stored callback.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/**
 * One selectable row in the new-contract sheet's list; tapping it hands the item to [onDone].
 */
internal class ContractItemContent(
	private val items: List<J>,
	private val onDone: (J) -> Unit,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must lie within items, or this lookup throws.
		val item = items[index]
		// Keyed on both onDone and item, so the same tap lambda survives recomposition until
		// either of them changes.
		val onTap = remember(onDone, item) { { onDone(item) } }
		Row(
			modifier = Modifier
				.fillMaxWidth()
				.tap(pressScale = 1f, onTap = onTap)
				.padding(horizontal = Metrics.gutter, vertical = 11.dp),
			horizontalArrangement = Arrangement.spacedBy(12.dp),
			verticalAlignment = Alignment.CenterVertically,
		) {
			IconView(icon = Icon.navTemplates, size = 18.dp, tint = Palette.secondary)
			Column(
				modifier = Modifier.weight(1f),
				verticalArrangement = Arrangement.spacedBy(2.dp),
			) {
				// A null title text shows the fallback "Untitled" instead.
				Text(
					text = item["title"].text ?: "Untitled",
					maxLines = 1,
					style = Type.sans(fontSize = 16.sp, color = Palette.ink),
				)
				// When the description text is null, no second line is drawn at all.
				item["description"].text?.let { desc ->
					Text(desc, maxLines = 1, style = Type.caption)
				}
			}
		}
	}
}
