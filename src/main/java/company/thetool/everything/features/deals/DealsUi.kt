package company.thetool.everything.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.CompanyLogo
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.EntityKind
import company.thetool.everything.ui.kit.EntityPill
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.RemoteImage
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.adaptive
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.webCard

import java.util.Locale

/**
 * Shared visual primitives for the Deals feature: stage dot, tag pills, entity pill,
 * thumbnails, logos and cards, built on the shared ui.kit primitives.
 */

/** Board-column fill — near-white in light, a dark warm grey in dark. */
internal val DealColumnFill = adaptive(0xFAF9F5, 0x2B2A27)
/** Kanban card body fill — white in light, near-black in dark. */
internal val DealBoardCardFill = adaptive(0xFFFFFF, 0x141413)

/** Small filled dot in a deal stage's colour. */
@Composable
internal fun DealStageDot(color: String, size: Dp = 9.dp) {
    Box(Modifier.size(size).background(DealColors.dot(color), CircleShape))
}

/** A capsule tag pill — height 26 with a 1dp chip border — the chip shape the deal
 *  tags (stage / priority / activity) share. */
@Composable
internal fun DealPill(
    fill: Color = Palette.chipFill,
    ink: Color = Palette.ink,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) {
    // Clipping comes before the fill so the background stays inside the capsule. The border is
    // applied before the padding so it traces the outer edge.
    Row(
        modifier = modifier
            .height(26.dp)
            .clip(capsule)
            .background(fill)
            .border(1.dp, Palette.chipBorder, capsule)
            .padding(horizontal = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/** Single-line, ellipsized pill label. */
@Composable
internal fun DealPillText(text: String, color: Color = Palette.ink) {
    Text(
        text,
        style = Type.sans(12.sp, FontWeight.Medium, color),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** Deal-stage tag pill — a filled stage-colour dot then the stage name. */
@Composable
internal fun DealStagePill(stage: DealStage?, value: String) {
    DealPill {
        // An unknown or missing stage still draws a dot, in the "gray" stage colour.
        val dot = stage?.color ?: "gray"
        DealStageDot(dot, 8.dp)
        // Without a stage, the raw value becomes a title-cased label, e.g. "closed_won" gives
        // "Closed Won". Each word is capitalised only on its first character, and a doubled
        // separator leaves an empty word in place.
        val name = stage?.label ?: value.replace('_', ' ').split(' ').joinToString(" ") {
            it.replaceFirstChar { ch -> ch.uppercase() }
        }
        DealPillText(name)
    }
}

/** Priority tag pill — the priority hue tints the chip, with contrasting text on top. */
@Composable
internal fun DealPriorityChip(priority: String) {
    val fill = DealColors.priorityFill(priority)
    // Contrasting ink is used only when the priority has its own fill. Otherwise the default chip
    // fill and ink apply.
    val ink = when {
        fill == null -> Palette.ink
        Palette.isDark -> Color.White.copy(alpha = 0.92f)
        else -> Color.Black.copy(alpha = 0.78f)
    }
    DealPill(fill ?: Palette.chipFill, ink) {
        DealPillText(DealFormat.priority(priority), ink)
    }
}

/** Activity tag pill — a coloured activity dot then the activity label. */
@Composable
internal fun DealActivityTag(at: String?) {
    DealPill {
        Box(Modifier.size(6.dp).background(DealActivity.color(at), CircleShape))
        DealPillText(DealActivity.label(at))
    }
}

/** Hero entity pill — the deal's company/person, shown via the shared [EntityPill]. */
@Composable
internal fun DealEntityPill(name: String, imageUrl: String?, isCompany: Boolean = false, width: Dp = 110.dp, onClick: (() -> Unit)? = null) {
    EntityPill(name, imageUrl, kind = if (isCompany) EntityKind.Company else EntityKind.Person, width = width, onClick = onClick)
}

/** Small rounded-square thumbnail: an initial-letter fallback with the remote image
 *  drawn on top (corner ratio 0.3). */
@Composable
internal fun DealThumb(name: String, imageUrl: String?, size: Dp = 28.dp, fit: Boolean = false) {
    // The corner radius is 30% of the side, e.g. 28dp gives 8.4dp.
    val shape = ContinuousShape(size * 0.30f)
    Box(
        Modifier
            .size(size)
            .clip(shape)
            .background(Palette.card)
            .border(0.5.dp, Palette.hairline, shape),
        contentAlignment = Alignment.Center
    ) {
        // The initial is sized at 45% of the tile, e.g. 28dp gives 12.6sp. An empty name yields no
        // letter.
        Text(name.take(1).uppercase(), style = Type.sans((size.value * 0.45f).sp, FontWeight.SemiBold, Palette.ink.copy(alpha = 0.7f)))
        // The initial is drawn first, so the image, when present, sits on top of it. A null or
        // blank url leaves only the initial.
        if (!imageUrl.isNullOrBlank()) RemoteImage(imageUrl, Modifier.size(size), if (fit) ContentScale.Fit else ContentScale.Crop)
    }
}

/** Company logo for a deal node: prefer the entity chip's image, fall back to the
 *  given logo url, else an icon tile. */
@Composable
internal fun DealLogo(chip: DealEntityChip?, imageUrl: String? = null, size: Dp = 28.dp) {
    when {
        // The chip's own image wins over the passed url. It is fitted rather than cropped so the
        // logo is not cut off.
        chip != null && chip.imageUrl != null -> DealThumb(chip.name, chip.imageUrl, size, fit = true)
        // The logo url is used only when a chip exists to supply the name. With no chip, the icon
        // tile is shown even if a url is given.
        chip != null && imageUrl != null -> CompanyLogo(chip.name, imageUrl, size)
        else -> Box(
            Modifier.size(size).clip(ContinuousShape(size * 0.30f)).background(Palette.oat),
            contentAlignment = Alignment.Center
        ) {
            // The icon is half the tile size, e.g. 14dp in a 28dp tile.
            IconView(Icon.navDeals, size * 0.5f, tint = Palette.ink.copy(alpha = 0.7f))
        }
    }
}

/**
 * The small section label above a card — uppercase title with letter-spacing
 * (11sp / semibold / 0.8sp) and an optional count.
 */
@Composable
internal fun DealCardLabel(title: String, count: Int? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title.uppercase(),
            style = Type.sans(11.sp, FontWeight.SemiBold, Palette.secondary).copy(letterSpacing = 0.8.sp),
            maxLines = 1
        )
        // Only a null count is hidden, so a count of 0 is still shown.
        if (count != null) Text("$count", style = Type.sans(11.sp, FontWeight.SemiBold, Palette.tertiary))
    }
}

/** Content card: a column using the shared [webCard] chrome. */
@Composable
internal fun DealCard(
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(modifier = Modifier.webCard(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, content = content)
}
