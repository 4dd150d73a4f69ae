package company.thetool.everything.features.calls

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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

@Composable
private fun SmallOutline(
    label: String,
    icon: Icon? = null,
    loading: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val shape = capsule
    // Clicks are ignored while loading as well as when disabled, but only enabled greys the
    // content, so a loading button keeps its normal colours. Padding comes after the click
    // modifier, so the padding is part of the hit area.
    Row(
        modifier = Modifier
            .height(32.dp)
            .clip(shape)
            .border(1.dp, Palette.hairline, shape)
            .keyPress(enabled && !loading, true) { onClick() }
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (icon != null) IconView(icon, 13.dp, tint = if (enabled) Palette.ink else Palette.tertiary)
        ShimmerText(label, Type.sans(13.sp, FontWeight.Medium, if (enabled) Palette.ink else Palette.tertiary), loading)
    }
}

@Composable
private fun Checkbox(peel: Boolean, text: String, enabled: Boolean = true, onPeelChange: (Boolean) -> Unit) {
    // The row only reports the flipped value. The caller owns peel and must pass the new value
    // back before the box changes.
    Row(
        modifier = Modifier.keyPress(enabled = enabled) { onPeelChange(!peel) },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Top alignment keeps the box beside the first line when the text wraps. Clip and border
        // share one 5dp shape, so the fill stays inside the stroke.
        Box(
            modifier = Modifier
                .padding(top = 1.dp)
                .size(18.dp)
                .clip(ContinuousShape(5.dp))
                .background(if (peel) Palette.ink else Color.Transparent)
                .border(1.5.dp, if (peel) Palette.ink else Palette.ink.copy(alpha = 0.3f), ContinuousShape(5.dp)),
            contentAlignment = Alignment.Center
        ) {
            if (peel) IconView(Icon.check, 11.dp, tint = Palette.onInk)
        }
        Text(
            text = text,
            style = Type.sans(12.sp, color = Palette.secondary)
        )
    }
}
