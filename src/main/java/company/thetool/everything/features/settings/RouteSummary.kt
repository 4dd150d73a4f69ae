/*
 * Renders one route as a single line of 12sp text. The event description comes first in
 * medium-weight ink. After it, in the secondary colour, come an optional customer clause and the
 * target channel's name after an arrow.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun ColumnScope.RouteSummary(route: SJ, model: AppsModel) {
    val ink = Palette.ink
    val muted = Palette.secondary
    val txt = buildAnnotatedString {
        withStyle(SpanStyle(color = ink, fontWeight = FontWeight.Medium)) {
            // Entries in the events array that give no string are dropped before they are
            // described.
            append(describeEvents(route["events"].array.mapNotNull { it.string }))
        }
        withStyle(SpanStyle(color = muted)) {
            // The customer clause is shown only when route["customer"].text gives a non-null
            // value.
            route["customer"].text?.let { append(" · customer matches “$it”") }
            append(" → #${model.channelName(route["channelId"].str)}")
        }
    }
    Text(txt, style = Type.sans(12.sp))
}
