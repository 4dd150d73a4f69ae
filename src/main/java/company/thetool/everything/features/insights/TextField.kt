/*
 * Builds a composable multi-line editor, five to twelve lines tall, for the free text stored in
 * the shared widget config.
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

/** The takeaway — what the numbers don't say. */
internal fun textField(configState: MutableState<WidgetSpec.Config>) = @Composable {
    // The delegate reads configState on each access, so the remembered setter copies the latest
    // config rather than the one from first composition.
    var config by configState
    // A null text shows as empty, but editing stores the typed string as is, so clearing the field
    // leaves "" rather than null.
    PlainField(
        config.text ?: "", remember { { it: String -> config = config.copy(text = it) } },
        "The takeaway, the caveat, the thing the numbers don't say.",
        Modifier.fillMaxWidth()
            .clip(ContinuousShape(14.dp)).background(Palette.field).padding(12.dp),
        Type.sans(15.sp, color = Palette.ink), singleLine = false, minLines = 5, maxLines = 12,
    )
}
