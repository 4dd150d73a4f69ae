/*
 * Shared pieces for the growth tabs: a badge value, an empty state passed through to GrowthEmpty,
 * and a tappable card. GrowthCard lays out in one row the optional image, a text column that takes
 * the leftover width, the trailing slot and a menu button. Each card keeps its own menu-open flag.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Metrics
import company.thetool.everything.ui.kit.PageBarAction
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import company.thetool.everything.ui.kit.webCard

/** A small text tag shown under a [GrowthCard]'s title. */
data class GrowthBadge(val text: String)

/** The empty state of a growth tab; the button shows when both [actionLabel] and [onAction] are given. */
@Composable
fun GrowthEmptyState(
    title: String,
    subtitle: String? = null,
    actionLabel: String? = null,
    icon: Icon = Icon.search,
    onAction: (() -> Unit)? = null,
) = GrowthEmpty(
    icon = icon,
    title = title,
    message = subtitle,
    cta = if (actionLabel != null && onAction != null) actionLabel to onAction else null,
)

/**
 * A tappable card: optional leading [image], [title], [badges], [subtitle], a [trailing] slot and
 * a "more" button opening [menuItems].
 */
@Composable
fun GrowthCard(
    title: String,
    subtitle: String? = null,
    image: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    badges: List<GrowthBadge> = emptyList(),
    menuItems: List<PageBarAction> = emptyList(),
    onTap: () -> Unit,
) {
    /**
     * Each card has its own flag, and its menu starts closed.
     */
    val menuOpen = remember { mutableStateOf(false) }
    /**
     * The gutter padding comes before webCard and tap, so it sits outside both the card and the
     * tappable area.
     */
    Row(
        Modifier.padding(horizontal = Metrics.gutter).fillMaxWidth().webCard(14.dp).tap(onClick = onTap),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        image?.invoke()
        // weight(1f) gives the text whatever width the image, trailing slot and menu button leave.
        // The title stays on one line and ends in an ellipsis when too long.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = Type.sans(15.sp, FontWeight.SemiBold, Palette.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The badge row is left out when there are no badges, so the column's 4 dp spacing is
            // not spent on an empty row.
            if (badges.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                badges.forEach { b ->
                    Text(
                        b.text,
                        Modifier.clip(RoundedCornerShape(6.dp)).background(Palette.oat).padding(horizontal = 6.dp, vertical = 2.dp),
                        style = Type.sans(11.sp, FontWeight.Medium, Palette.secondary),
                    )
                }
            }
            // The subtitle is hidden when null or empty, and otherwise cut to two lines.
            if (!subtitle.isNullOrEmpty()) Text(subtitle, style = Type.sans(13.sp, color = Palette.secondary), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        trailing?.invoke()
        // The menu button and its dropdown appear only when there are items; the enclosing Box
        // anchors the dropdown to the button.
        if (menuItems.isNotEmpty()) Box {
            // A 32 dp tap target around a 16 dp icon.
            Box(Modifier.size(32.dp).tap { menuOpen.value = true }, contentAlignment = Alignment.Center) {
                IconView(Icon.more, 16.dp, color = Palette.secondary)
            }
            // Tapping outside the menu closes it.
            DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                // Each item closes the menu before it runs its action.
                menuItems.forEach { a ->
                    DropdownMenuItem(text = { Text(a.label) }, onClick = { menuOpen.value = false; a.run() })
                }
            }
        }
    }
}
