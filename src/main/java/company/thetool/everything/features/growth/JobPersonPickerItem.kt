/*
 * Renders one row of a lazy person-picker list from the item at the given index, showing an
 * avatar, the person's name and an optional title line. The class keeps the list and both
 * callbacks, and the list calls invoke once for each row index. Tapping a row runs a
 * PickPersonAction built from onPick, that row's person and onDismiss.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

internal class JobPersonPickerItem(
    private val items: List<PickedPerson>,
    private val onPick: (PickedPerson) -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, otherwise the lookup throws IndexOutOfBoundsException.
        val person = items[index]
        val modifier = Modifier
            .fillMaxWidth()
            .height(54.dp)
        // Keyed on all three values, so recompositions with the same person and callbacks reuse
        // the cached action instead of building a new one.
        val onClick = remember(onPick, person, onDismiss) { PickPersonAction(onPick, person, onDismiss) }
        // The tap is applied before the padding, so the whole 54dp row, including the gutters,
        // responds to the press, with no haptic feedback and no press scaling.
        Row(
            modifier = modifier
                .tap(haptic = false, pressScale = 1f, onClick = onClick)
                .padding(horizontal = Metrics.gutter),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Avatar(
                name = person.name,
                imageUrl = person.imageUrl,
                size = 34.dp,
            )
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A null name falls back to "Unknown", and the text is kept to one line.
                Text(
                    text = person.name ?: "Unknown",
                    style = Type.sans(
                        15.sp,
                        color = Palette.ink,
                    ),
                    maxLines = 1,
                )
                // A null title and an empty title are treated alike, and the second line is left
                // out, so such rows show only the name.
                val title = person.title?.takeIf { it.isNotEmpty() }
                if (title != null) {
                    Text(
                        text = title,
                        style = Type.sans(
                            12.sp,
                            color = Palette.ink.copy(alpha = 0.55f),
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
