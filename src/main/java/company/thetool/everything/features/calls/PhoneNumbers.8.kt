package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.capsule

@Composable
private fun Radio(selected: Boolean) {
    // Only the unselected state gets a faint border, so the filled selected circle has no outline.
    Box(
        Modifier
            .size(22.dp)
            .clip(CircleShape)
            .background(if (selected) Palette.ink else Color.Transparent)
            .then(if (!selected) Modifier.border(1.5.dp, Palette.ink.copy(alpha = 0.25f), CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The dot uses onInk to contrast with the ink fill.
        if (selected) Box(Modifier.size(8.dp).background(Palette.onInk, CircleShape))
    }
}

/**
 * Pill with minus and plus buttons that change [value] by [step], kept within [min]..[max].
 */
@Composable
fun Stepper(value: Int, min: Int, max: Int, step: Int, onChange: (Int) -> Unit) {
    Row(
        Modifier.height(34.dp).clip(capsule).background(Palette.ink.copy(0.06f)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Minus is enabled only while value is above min, and the result is clamped, so a step
        // that overshoots lands exactly on min: value 3, min 0, step 5 gives 0.
        Box(
            Modifier.size(44.dp, 34.dp).keyPress(value > min, true) { onChange((value - step).coerceAtLeast(min)) },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.minus, 14.dp) }
        Box(Modifier.width(1.dp).height(18.dp).background(Palette.hairline))
        // Plus mirrors minus: enabled only below max, and value 8, max 10, step 5 gives 10.
        Box(
            Modifier.size(44.dp, 34.dp).keyPress(value < max, true) { onChange((value + step).coerceAtMost(max)) },
            contentAlignment = Alignment.Center,
        ) { IconView(Icon.plus, 14.dp) }
    }
}
