/*
 * Renders one agent tool call as a single row with a 16dp icon slot on the left and a one-line
 * label on the right. The icon follows a fixed precedence: a failed call wins over search, search
 * wins over workspace, and anything else gets a wrench. While the call is pending, the text is a
 * shimmering summary from AgentToolRow instead of the styled label. When connectStem is set, a
 * short hairline stem is drawn above the icon slot so that stacked lines read as a chain.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule

// Draws a single tool call as a compact row with an icon and label.
@Composable
public fun AgentToolLine(
 call: AgentToolCall,
 connectStem: Boolean = false
) {
 val spacing = 8.dp
 val iconBoxSize = 16.dp
 // The 8dp stem is centred in the 16dp slot, so its top starts at 4dp; shifting it by -13dp places
 // it from -9dp to -1dp, entirely above the slot and ending just short of its top edge.
 val stemTop = (-13).dp
 val connectorWidth = 1.5f.dp
 val connectorHeight = 8.dp
 val visibleAlpha = 0.7f
 val labelInkAlpha = 0.55f
 val labelWithDetailInkAlpha = 0.4f
 val detailInkAlpha = 0.6f
 val workspaceIconSize = 15.dp
 val workspaceSymbolRadius = 4.5f.dp
 val workspaceSymbolSize = 4.dp
 val workspaceSymbolAlpha = 0.9f
 val iconSize = 14.dp
 val danger = Palette.danger
 Row(
 	horizontalArrangement = Arrangement.spacedBy(spacing),
 	verticalAlignment = Alignment.CenterVertically
 ) {
 Box(Modifier.size(iconBoxSize), contentAlignment = Alignment.Center) {
 if (connectStem) {
 			// Short vertical stem joining this line to the one above
 			Box(
 				Modifier.offset(y = stemTop)
 					.width(connectorWidth).height(connectorHeight)
 					.clip(capsule)
 					.background(Palette.hairline)
 			)
 }
 if (call.failed) IconView(Icon.circleAlert, iconSize, tint = danger) else if (call.search) {
 			IconView(Icon.search, iconSize,
 				Modifier.alpha(visibleAlpha),
 				tint = Palette.secondary)
 } else if (call.workspace) {
 			// Workspace calls get a drawn badge instead of a glyph: a 15dp accent-coloured rounded
 			// square with a 4dp white dot centred in it.
 			Box(
 				Modifier.size(workspaceIconSize)
 					.clip(ContinuousShape(workspaceSymbolRadius))
 					.background(Palette.accent),
 				contentAlignment = Alignment.Center
 			) {
 				Box(
 					Modifier.size(workspaceSymbolSize)
 						.clip(capsule)
 						.background(Color.White.copy(alpha = workspaceSymbolAlpha))
 				)
 			}
 } else IconView(Icon.wrench, iconSize,
 			Modifier.alpha(visibleAlpha),
 			tint = Palette.secondary)
 }
 if (call.pending) AgentShimmerText(AgentToolRow.summary(call), "anthropic", Type.sans(13.sp)) else {
 			// The label dims from 0.55 to 0.4 alpha when a detail follows, so the 0.6 detail reads
 			// as the stronger part; a failure colours both in the danger colour instead.
 			val labelColor = if (call.failed) danger else Palette.ink.copy(alpha = if (call.detail == null) labelInkAlpha else labelWithDetailInkAlpha)
 			val detailColor = if (call.failed) danger else Palette.ink.copy(alpha = detailInkAlpha)
 			Text(buildAnnotatedString { withStyle(SpanStyle(color = labelColor)) { append(call.label) }
 val detail = call.detail
 // The detail shares the label's single line after two spaces, so with maxLines = 1 an overly long
 // row is ellipsised from the end of the detail.
 if (detail != null) withStyle(SpanStyle(color = detailColor)) { append("  " + detail) } },
 			style = Type.sans(13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
 }
 }
}
