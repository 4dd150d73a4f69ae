package company.thetool.everything.features.support

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import company.thetool.everything.ui.kit.SkeletonPulse

// The text, colours and columns the tickets list content (TicketsPullRefreshContent) draws its table with.

/** A column of the tickets list table: the cell [key], its header [label] and [width]. */
internal data class TicketListColumn(val key: String, val label: String?, val width: Dp)

internal val ticketListColumns: List<TicketListColumn> = listOf(
    TicketListColumn("id", "#", 72.dp),
    TicketListColumn("subject", "Subject", 280.dp),
    TicketListColumn("requester", "Requester", 160.dp),
    TicketListColumn("status", "Stage", 150.dp),
    TicketListColumn("priority", "Priority", 100.dp),
    TicketListColumn("branch", "Company", 160.dp),
    TicketListColumn("created", "Created", 100.dp),
)

/** The list's text face and its fixed-width face. */
internal val GoogleSans: FontFamily = FontFamily.SansSerif
internal val V2Mono: FontFamily = FontFamily.Monospace

internal object TvPalette {
    val ink: Color @Composable get() = Palette.ink
    val danger: Color @Composable get() = Palette.danger
}

/** One line of table text: [color] at [opacity], in [weight] and [size] with letter spacing [ls], mono or sans. */
@Composable
internal fun TvHt(
    text: String,
    opacity: Float,
    weight: FontWeight,
    size: TextUnit,
    ls: TextUnit,
    mono: Boolean,
    color: Color = TvPalette.ink,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    Text(
        text,
        modifier = modifier,
        maxLines = maxLines,
        overflow = overflow,
        style = TextStyle(
            color = color.copy(alpha = color.alpha * opacity), fontSize = size, fontWeight = weight,
            letterSpacing = ls, fontFamily = if (mono) V2Mono else GoogleSans,
        ),
    )
}

/** A stage: its colour dot and name. */
@Composable
internal fun V2StatusEmphasisDrop(status: String, tone: String, fontSize: Float) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        SupportDot(tone)
        TvHt(status, 0.85f, FontWeight.SemiBold, fontSize.sp, 0.sp, false)
    }
}

/** The colour of the workspace's stage [value]; gray when unknown. */
internal fun ticketsStatusTone(value: String): String = TicketsStore.stage(value)?.color ?: "gray"

internal fun ticketsFromWire(priority: String): TicketPriority.Meta = TicketPriority.meta(priority)

internal fun ticketsPriorityLabel(priority: TicketPriority.Meta): String = priority.label.uppercase()

@Composable
internal fun TicketsNoMatch() {
    Box(Modifier.padding(horizontal = Metrics.gutter, vertical = 16.dp)) { SupportQuiet("No tickets match your search or filters.") }
}

@Composable
internal fun TicketsSkeletonRows() {
    SkeletonPulse { SkelRows(count = 8, lead = SkelLead.None) }
}
