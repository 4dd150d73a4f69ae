/*
 * Draws one conversation turn as a chat bubble in a lazy list, looking the turn up by position in
 * the shared list. User turns sit at the end edge on the active-tab colour, and all other turns
 * sit at the start edge on the card colour.
 */
package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun LazyItemScope.CallListTurnItem(index: Int, turns: SnapshotStateList<Turn>) {
    // The index must lie within the bounds of turns when this item composes. Reading from the
    // snapshot list here makes the item recompose when that entry changes.
    val t = turns[index]
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (t.user) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        // Bubbles are capped at 300 dp wide, so longer text wraps. Clipping before background
        // gives the fill its 16 dp rounded shape, and the final padding sits inside that fill.
        Text(
            t.text,
            style = Type.sans(15.sp, color = Palette.ink),
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(ContinuousShape(16.dp))
                .background(if (t.user) Palette.tabActive else Palette.card)
                .padding(horizontal = 12.dp, vertical = 9.dp),
        )
    }
}
