/*
 * Shows a picker's current selection inside a row by matching the stored value against option ids,
 * adding a color dot only when the matched option defines one.
 */
package company.thetool.everything.features.deals

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.RowScope
import company.thetool.everything.ui.kit.PickerOption
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusDot
import company.thetool.everything.ui.kit.Type

/** A picker field's content — a color dot (when the chosen option has one) + its label, or the raw value. */
internal class ChoiceOptionLabel(
    private val options: List<PickerOption>,
    private val value: String,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // With duplicate ids the first match wins, and when no option matches, no dot is drawn.
        options.firstOrNull { it.id == value }?.color?.let { color ->
            Box(contentAlignment = Alignment.TopStart, modifier = Modifier.width(8.dp)) {
                // The box width equals the dot size, so the dot takes a fixed 8dp slot before the
                // text.
                StatusDot(color, size = 8.dp)
            }
        }
        // With no matching id the raw value is shown, e.g. value "x" with no option "x" displays
        // "x".
        Text(
            text = options.firstOrNull { it.id == value }?.label ?: value,
            style = Type.sans(16.sp, color = Palette.ink),
        )
    }
}
