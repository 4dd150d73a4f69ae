/*
 * Shows a member's join date and last-active time as small secondary text, each line only when its
 * date is present.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun FlowRowScope.MemberJoinDates(m: J, k: J) {
    val style = Type.sans(12.sp, color = Palette.secondary)
    m["joinedAt"].date?.let { Text("Joined ${InsightFormat.format(it, "d MMM yyyy")}", style = style) }
    // Last-active is read from the second argument, not the member, and is shown as a relative
    // time.
    k["lastActive"].date?.let { Text("Last active ${InsightFormat.relative(it)}", style = style) }
}
