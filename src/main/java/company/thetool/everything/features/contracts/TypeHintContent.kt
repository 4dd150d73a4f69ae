/*
 * Draws a capsule hint bar telling the user to tap the page to place the active field type, with a
 * close button that clears it. The active type sits in a MutableState owned by the caller, so the
 * bar recomposes when it changes and the caller sees the null written on close. invoke takes an
 * AnimatedVisibilityScope, so it is called from inside an animated visibility block.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/**
 * In each Triple, first is matched against the active type, second is the label shown, and third
 * is an icon.
 */
internal class TypeHintContent(
    private val types: List<Triple<String, String, Icon>>,
    private val activeType: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Row(
            Modifier
                .height(40.dp)
                .clip(capsule)
                .background(Palette.panel)
                .border(1.dp, Palette.hairline, capsule)
                .padding(start = 14.dp, end = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows the matching label, e.g. active "date" with ("date", "Date", …) gives "Date";
            // an unknown key shows the raw key, and null shows "null".
            val active = types.firstOrNull { it.first == activeType.value }?.second ?: activeType.value
            Text("Tap the page to place $active", style = Type.sans(13.sp, FontWeight.Medium, Palette.ink))
            Box(Modifier.size(24.dp).tap { activeType.value = null }, contentAlignment = Alignment.Center) {
                IconView(Icon.x, 12.dp, tint = Palette.secondary)
            }
        }
    }
}
