/*
 * Fills a row for one template. It shows a glyph tinted by the template's icon_color, then a
 * weighted column with the name and a stage and task count looked up by id in the plans data.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class TemplateRowContent(
    private val t: SJ,
    private val d: PlansData,
    private val id: String,
) {

    @Composable
    fun RowScope.Content() {
        // A missing icon_color falls back to a fixed hex colour.
        GrowthGlyph(color = t.get("icon_color").text ?: "#EDEAE1", null, size = 42.dp, icon = Icon.navPlans)
        // Weight 1f gives the text column the row width left after the glyph, so a long name is
        // cut with an ellipsis on one line.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(t.get("name").text ?: "Untitled template", style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An id missing from templateCounts shows as 0 stages and 0 tasks.
            val (stages, tasks) = d.templateCounts[id] ?: (0 to 0)
            // Only a count of exactly 1 is singular, so counts of 1 and 3 read "1 stage · 3
            // tasks".
            Text(
                "$stages " + (if (stages == 1) "stage" else "stages") + " · " +
                    "$tasks " + (if (tasks == 1) "task" else "tasks"),
                style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)),
            )
        }
    }
}
