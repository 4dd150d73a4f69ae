/*
 * Builds a composable title input bound directly to a String state rather than to the widget
 * config.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.PlainField
import company.thetool.everything.ui.kit.Type

/** The card's title field. */
internal fun titleField(titleState: MutableState<String>) = @Composable {
    // The remembered setter writes through the delegate to titleState on each keystroke, so its
    // owner sees every edit without a new lambda per recomposition.
    var title by titleState
    // No line limits are passed, so PlainField's own defaults decide single or multi-line
    // behaviour here.
    PlainField(
        title, remember { { it: String -> title = it } }, "Leave blank to name it after the metric",
        Modifier.fillMaxWidth()
            .clip(ContinuousShape(14.dp))
            .background(Palette.field)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        Type.sans(15.sp, color = Palette.ink),
    )
}
