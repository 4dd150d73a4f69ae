package company.thetool.everything.features.calls

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// A switch with a label and an optional hint line underneath.
@Composable
private fun ToggleRow(
    label: String,
    checked: Boolean,
    hint: String? = null,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandSwitch(checked, onCheckedChange)
        // The row aligns children to the top, so the text column is pushed down 5dp rather than
        // sitting flush with the switch's top edge.
        Column(Modifier.padding(top = 5.dp)) {
            Text(label, style = Type.sans(14.sp, color = Palette.ink))
            // A null hint adds no second Text, so the row is only as tall as the label.
            if (hint != null) {
                Text(hint, style = Type.sans(12.sp, color = Palette.secondary))
            }
        }
    }
}

// Rounded, bordered container; the border turns to the danger colour when [danger] is set.
@Composable
private fun HealthBox(
    modifier: Modifier = Modifier,
    danger: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Order matters: clip comes before background so the fill takes the rounded shape, the border
    // reuses the same shape to trace that edge, and padding comes last so content sits 12dp inside
    // the border.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(ContinuousShape(14.dp))
            .background(Palette.searchFill)
            .border(
                1.dp,
                if (danger) Palette.danger.copy(alpha = 0.4f) else Palette.searchBorder.copy(alpha = 0.6f),
                ContinuousShape(14.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
