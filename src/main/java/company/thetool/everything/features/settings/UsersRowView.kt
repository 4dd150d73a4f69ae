/*
 * Renders one row from a UsersRow, branching throughout on isInvite: an invite gets a clock badge
 * and uses its email as the title, while a member gets an avatar, a separate email line, an
 * optional seat badge and a trailing chevron. The caller's showSeat flag only gates the seat
 * badge. Role and status badges take their dot colors from UsersDot, and the team, manager and
 * department fields merge into one secondary line.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel

// A single user row of the users settings screen: its avatar or invite badge,
// name, email, role and status badges, seat state, and team details.
@Composable
internal fun UsersRowView(row: UsersRow, showSeat: Boolean) {
 // Locked rows are dimmed to 60% opacity but keep the same layout as other rows.
 Row(
  modifier = Modifier.fillMaxWidth().alpha(if (row.locked) 0.6f else 1f).padding(horizontal = 16.dp, vertical = 12.dp),
  horizontalArrangement = Arrangement.spacedBy(12.dp),
  verticalAlignment = Alignment.Top,
 ) {
  if (row.isInvite) Box(Modifier.size(36.dp).background(Palette.oat, ContinuousShape(36.dp * 0.3f)), contentAlignment = Alignment.Center) { IconView(Icon.clock, 16.dp, tint = Palette.ink.copy(alpha = 0.6f)) }
  else Avatar(initials = if (row.name == row.email) null else row.name, seed = row.avatar, size = 36.dp)
  Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
   Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
    // weight with fill = false lets a long title shrink and ellipsize, so the lock icon and
    // "(you)" stay visible instead of being pushed out of the row.
    Text(if (row.isInvite) row.email else row.name, style = Type.sans(15.sp, FontWeight.Medium, Palette.ink), modifier = Modifier.weight(1f, fill = false), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
    if (row.locked) IconView(Icon.lock, 12.dp, modifier = Modifier.semanticsLabel("Locked"), tint = Palette.secondary)
    if (row.isSelf) Text("(you)", style = Type.sans(11.sp, tint = Palette.tertiary))
   }
   // Invites already show the email as the title, so it is not repeated here.
   if (!row.isInvite) Text(row.email, style = Type.caption, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
   SettingsFlow(spacing = 6.dp) {
    DotBadge(row.role, UsersDot.role(row.role))
    DotBadge(row.status, UsersDot.status(row.status))
    // Paid seats use ink text on the Good tone fill, and unpaid seats use secondary text on oat.
    if (showSeat && !row.isInvite) Text(if (row.seatPaid) "Seat active" else "Seat inactive", style = Type.sans(12.sp, FontWeight.Medium, if (row.seatPaid) Palette.ink else Palette.secondary),
     modifier = Modifier.height(24.dp).background(if (row.seatPaid) SettingsTone.Good.fill else Palette.oat, capsule).padding(horizontal = 8.dp, vertical = 4.dp))
   }
   // The details line appears only when at least one part exists; for example, teams A and B with
   // manager M and no department give "A, B · Reports to M".
   if (row.teamNames.isNotEmpty() || row.managerName != null || row.department != null) {
    val parts = buildList {
     // All team names fold into one comma-separated part, so they count as a single segment
     // between the dots.
     if (row.teamNames.isNotEmpty()) add(row.teamNames.joinToString(", "))
     row.managerName?.let { add("Reports to $it") }
     row.department?.let { add(it) }
    }
    Text(parts.joinToString(" · "), style = Type.sans(12.sp, tint = Palette.secondary), maxLines = 2)
   }
  }
  // Only member rows get the chevron, and invites end at the text column.
  if (!row.isInvite) IconView(Icon.chevronRight, 14.dp, modifier = Modifier.padding(top = 10.dp), tint = Palette.tertiary)
 }
}
