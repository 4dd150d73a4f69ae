/*
 * Takes the entry at index from items and shows its emoji in an EmojiCell. A click on the cell
 * calls onPick with that emoji.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

@Composable
private fun LazyGridItemScope.EmojiPickerItemAlt(
    items: List<EmojiCatalog.Entry>,
    index: Int,
    onPick: (String) -> Unit,
) {
    val entry = items[index]
    EmojiCell(entry.emoji, { onPick(entry.emoji) })
}
