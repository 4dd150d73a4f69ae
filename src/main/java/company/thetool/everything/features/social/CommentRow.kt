/*
 * Draws one comment as a row: an avatar on the left, then a rounded card with author, badges,
 * time, headline and body, followed by an action row. All state comes from parameters. savedKeys
 * and reactions are looked up by comment.key to show the Saved badge and the viewer's local
 * reaction. Taps go back through onSelect, onReact and onReply. The shown like count blends the
 * server's viewerReaction with the local reaction, so it reflects a change before the server data
 * catches up.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.GlassMenu
import kotlin.math.max

/**
 * Draws one comment of the social thread,
 * with its avatar, author line, headline, body, reactions and reply action.
 */
@Composable
internal fun CommentRow(
    comment: SocialComment,
    depth: Int,
    readOnly: Boolean,
    savedKeys: Map<String, String>,
    reactions: Map<String, String>,
    onSelect: (SocialComment) -> Unit,
    onReact: (SocialComment, String) -> Unit,
    onReply: () -> Unit,
) {
    // The start inset grows by 46dp per nesting level, capped at two levels: depth 0 uses only the
    // gutter, depth 1 adds 46dp, and depth 3 adds 92dp, the same as depth 2.
    Row(
        Modifier.fillMaxWidth()
            .padding(start = Metrics.gutter + (minOf(depth, 2) * 46).dp, end = Metrics.gutter, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
    ) {
        // Tapping the avatar hands the whole comment to onSelect; top-level comments get a 36dp
        // avatar and replies a 28dp one.
        Box(Modifier.tap { onSelect(comment) }) { Avatar(comment.name, comment.picture, if (depth == 0) 36.dp else 28.dp) }
        // weight(1f) gives this column all the width left after the avatar and the 10dp spacing.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Column(
                Modifier.fillMaxWidth()
                    .clip(ContinuousShape(radius = 16.dp)).background(Palette.card)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The name and the Spacer below are both weighted, so they split the leftover
                    // width; a long name ellipsizes instead of pushing the time off the row. A
                    // null name shows "Unknown".
                    Text(comment.name ?: "Unknown", maxLines = 1, overflow = TextOverflow.Ellipsis,
                        style = Type.sans(14.sp, FontWeight.SemiBold, Palette.ink), modifier = Modifier.weight(1f))
                    // Only the presence of comment.key in savedKeys matters here; the mapped value
                    // is not read.
                    if (comment.key in savedKeys) Text("Saved", style = Type.sans(10.sp, FontWeight.SemiBold, Color(0xFF05966A)),
                        modifier = Modifier.clip(capsule).background(Color(0xFF05966A).copy(alpha = 0.12f))
                            .padding(horizontal = 6.dp, vertical = 1.dp))
                    comment.handle?.let { Text("@$it", maxLines = 1, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.5f))) }
                    Spacer(Modifier.weight(1f))
                    // The relative time appears only when the comment has a timestamp.
                    comment.at?.let { Text(socialAgo(it), style = Type.sans(11.sp, color = Palette.ink.copy(alpha = 0.45f))) }
                }
                // A null or empty headline skips this line entirely.
                comment.headline?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Text(comment.text, style = Type.sans(15.sp, color = Palette.ink, lineHeight = 20.sp), modifier = Modifier.padding(top = 2.dp))
            }
            Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // This style is shared by the Like trigger and the Reply action so they look
                // alike.
                val base = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.55f))
                // Null means the viewer has no local reaction for this comment.
                val mine = reactions[comment.key]
                // Like button with a menu offering every reaction.
                if (!readOnly && comment.urn != null) {
                    // A long tap passes the current local reaction to reactOnComment, while menu items
                    // call onReact directly with the chosen reaction.
                    GlassMenu(onLongTap = { reactOnComment(onReact, comment, mine) },
                        trigger = { Text(mine?.let { ReactionBadge.label(it) } ?: "Like",
                            style = base.copy(color = mine?.let(ReactionBadge::color) ?: Palette.ink.copy(alpha = 0.55f))) },
                    ) {
                        // Each entry in ReactionBadge.choices becomes one menu item with its label
                        // and icon.
                        ReactionBadge.choices.forEach { r -> item(ReactionBadge.label(r), ReactionBadge.icon(r)) { onReact(comment, r) } }
                    }
                }
                // Show our own reaction optimistically so the count and badge match it.
                val liked = max(0, if (mine != null && comment.viewerReaction == null) comment.likes + 1
                    else if (mine == null && comment.viewerReaction != null) comment.likes - 1
                    else comment.likes)
                // Example: likes 4, viewerReaction null and a local "LIKE" give 5. Likes 1 with a
                // server reaction but no local one give 0, which hides the row. max keeps the
                // result from going below 0.
                if (liked > 0) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The badge shows the viewer's own reaction, or a plain LIKE badge when there
                    // is none.
                    ReactionBadgeView(mine ?: "LIKE", 14.dp)
                    Text(liked.grouped(), style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.55f)))
                }
                // Reply stays visible even when readOnly is true, and onReply receives no comment,
                // so the caller must already know which comment it belongs to.
                Text("Reply", style = base, modifier = Modifier.tap { onReply() })
            }
        }
    }
}
