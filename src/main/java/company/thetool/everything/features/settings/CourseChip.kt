/*
 * Draws one course as a fixed-height pill with an icon, the course name and a count of its video
 * ids. When selected, it fills with ink and uses the on-ink tone; otherwise it stays transparent
 * behind a hairline capsule border.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

@Composable
internal fun CourseChip(selected: Boolean, course: TutCourse) {
    Row(
        Modifier
            .height(30.dp).clip(capsule)
            .background(if (selected) Palette.ink else Color.Transparent)
            .then(if (selected) Modifier else Modifier.border(0.75.dp, Palette.hairline, capsule))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // The icon and both texts share one tone, so they all switch together when selection
        // changes.
        val tone = if (selected) Palette.onInk else Palette.secondary
        IconView(SG.layers, 12.dp, tint = tone)
        Text(course.name, maxLines = 1, style = Type.sans(12.sp, color = tone))
        // The count is the size of videoIds, drawn at 0.6 alpha to sit below the name.
        Text("${course.videoIds.size}", style = Type.sans(12.sp, color = tone.copy(alpha = 0.6f)))
    }
}
