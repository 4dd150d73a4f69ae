package company.thetool.everything.features.sequences

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * `FlowRowScope` content that backs the tag-filter chip row. Each chip
 * toggles its tag `id` in and out of [SeqListStore.tagFilter] and is
 * tinted with the tag's hex-parsed color.
 */
internal class SeqListTagFilterChips(
    private val tags: List<SeqTag>,
    private val store: SeqListStore,
) {
    @Composable
    fun FlowRowScope.Content() {
        // Only tags in this list get a chip. A tagFilter entry for any other tag stays set and
        // cannot be toggled off here.
        for (tag in tags) {
            SeqFilterChip(
                title = tag.name,
                selected = tag.id in store.tagFilter,
                dot = SeqColors.hex(tag.color, 0x6366F1L),
                onClick = {
                    store.tagFilter = if (tag.id in store.tagFilter) {
                        store.tagFilter - tag.id
                    } else {
                        store.tagFilter + tag.id
                    }
                },
            )
        }
    }
}
