/*
 * Builds a color swatch row inside a flow layout. Each entry of iconColors becomes a 32dp circle
 * filled with that color, and the entry equal to picked gets a 2dp ink ring. A tap writes the
 * color into the shared picked state, so the ring moves at once and any other reader of picked
 * sees the new color.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

internal class SeqIconColorItem(
    private val key: String?, private val url: String?, private val onPick: (String?, String, String) -> Unit,
    private val picked: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        iconColors.forEach { c ->
        Box(
            Modifier.size(32.dp).border(
                if (picked.value == c) 2.dp else 0.dp,
                if (picked.value == c) Palette.ink else Color.Transparent, CircleShape,
            ).padding(3.dp).background(SeqColors.hex(c), CircleShape)
                .tap { Haptic.selection(); picked.value = c; if (key != null && url == null && !key.startsWith("custom:")) onPick(null, key, c) },
        )
    }
}
}
