/*
 * Draws an EmojiCell for the entry at index in items. The cell's click callback passes that
 * entry's emoji string to onPick.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyGridItemScope.EmojiPickerItem(
    items: List<EmojiCatalog.Entry>,
    index: Int,
    onPick: (String) -> Unit,
) {
    val entry = items[index]
    EmojiCell(entry.emoji, { onPick(entry.emoji) })
}
