/*
 * Renders one capability status entry for the settings screen, with an icon beside a two-colour
 * annotated text line. Whether count is null decides three things together: which icon is shown,
 * what colour the value takes, and whether the sub hint appears.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

// Status row: a check or alert icon, then "label: value" where value is count when present,
// otherwise the missing text, followed by an optional hint line.
@Composable internal fun Capability(
    label: String, count: String?, missing: String,
    sub: String? = null, steam: Boolean = true,
) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 1dp top padding nudges the 13dp icon down so it sits level with the first 12sp text
        // line.
        Box(Modifier.padding(top = 1.dp), contentAlignment = Alignment.TopStart) {
            // The steam flag only matters when count is null, where it picks an amber alert tint
            // over a secondary one.
            if (count != null) IconView(Icon.check, 13.dp, tint = SettingsTheme.success)
            else IconView(
                SG.circleAlert, 13.dp,
                tint = if (steam) SettingsTheme.amber else Palette.secondary,
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            val secondary = Palette.secondary
            val ink = Palette.ink
            Text(buildAnnotatedString {
                withStyle(SpanStyle(color = secondary)) { append("$label: ") }
                // For example, count "3" gives "Label: 3" with "3" in ink, while a null count
                // shows the missing text in secondary.
                withStyle(SpanStyle(color = if (count != null) ink else secondary)) {
                    append(count ?: missing)
                }
            }, style = Type.sans(12.sp))
            // A sub given alongside a non-null count is ignored.
            if (count == null && sub != null) {
                MSText(sub, 11.5.sp)
            }
        }
    }
}
