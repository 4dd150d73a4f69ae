/*
 * Draws a group header for a lazy list of plans: a circular status dot, the group label and the
 * number of plans in the group. The dot colour comes from the status alone, passed through
 * PlanStatuses.color and then SupportColors.dot. The list is read only for its size, so an empty
 * list shows 0.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.features.settings.SJ
import company.thetool.everything.features.support.SupportColors
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
fun LazyItemScope.PlanStatusGroupItem(status: String, label: String, list: List<SJ>) {
    // Gutter padding on both sides plus 8dp on top only, which separates this header from the
    // content above it.
    Row(Modifier.padding(horizontal = Metrics.gutter).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        // An 8dp box whose CircleShape background makes it render as a round dot.
        Box(Modifier.size(8.dp).background(SupportColors.dot(PlanStatuses.color(status)), CircleShape))
        Text(label, style = Type.sans(13.sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.75f)))
        Text(list.size.toString(), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.45f)))
    }
}
