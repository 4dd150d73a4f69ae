/*
 * Draws one rounded, tappable filter chip for the overview's deals card, and offers a second entry
 * point that renders the same chip inside a given Composer. OverviewFilterChip lays out the
 * optional stage dot, the optional owner avatar and the label in one row. FilterChip forwards its
 * arguments unchanged through runComposable.
 */
package company.thetool.everything.features.insights

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Avatar
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.runComposable
import company.thetool.everything.ui.kit.tap

/**
 * A filter chip of the deals card: a stage colour dot or the owner's avatar, then the label;
 * a selected chip fills with ink.
 */
@Composable
internal fun OverviewFilterChip(label: String, selected: Boolean, color: String? = null, owner: J? = null, onClick: () -> Unit) {
    // Clip comes before background so the fill stays round, and tap comes before padding so the
    // padded edge also takes taps. An unselected chip gets a 5% ink tint.
    Row(
        Modifier.clip(CircleShape).background(if (selected) Palette.ink else Palette.ink.copy(alpha = 0.05f))
            .tap(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The color string goes through InsightPalette.stage. Passing both color and owner shows
        // the dot and then the avatar.
        if (color != null) Box(Modifier.size(8.dp).clip(CircleShape).background(InsightPalette.stage(color)))
        if (owner != null) Avatar(owner["full_name"].text, owner["avatar_url"].text, size = 16.dp)
        // A selected chip switches the label to onInk so it stays readable on the solid ink fill.
        Text(label, style = Type.sans(12.sp, FontWeight.Medium, if (selected) Palette.onInk else Palette.ink))
    }
}

/** The form the compiled chip rows call: the chip inside [composer]. */
internal fun FilterChip(
    label: String,
    selected: Boolean,
    color: String?,
    owner: J?,
    onClick: () -> Unit,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    @Suppress("UNUSED_PARAMETER") defaults: Int,
) = runComposable(composer) { OverviewFilterChip(label, selected, color, owner, onClick) }
