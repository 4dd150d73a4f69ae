/*
 * Builds an icon chooser inside a flow layout. Each key in iconOrder becomes a 44dp icon drawn in
 * the currently picked color. The entry equal to key gets a 2dp ink border, but only while url is
 * null. A tap reports that key with the current color through onPick and then dismisses.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.tap

internal class SeqIconOrderItem(
    private val key: String, private val url: String?, private val onPick: (String?, String, String) -> Unit,
    private val onDismiss: () -> Unit, private val picked: MutableState<String>,
) {
    @Composable
    operator fun invoke(flowRow: FlowRowScope) {
        iconOrder.forEach { k ->
        val active = key == k && url == null
        Box(
            Modifier.border(
                if (active) 2.dp else 0.dp,
                if (active) Palette.ink else Color.Transparent, ContinuousShape(16.dp),
            ).padding(3.dp)
                .tap { onPick(null, k, picked.value); onDismiss() },
            contentAlignment = Alignment.TopStart,
        ) { SeqSequenceIcon(null, k, picked.value, 44.dp) }
    }
}
}
