/*
 * Draws a one-line capsule naming the field type being placed and its recipient, marked with a dot
 * in the recipient's color. Its close button writes null into the activeType state that the caller
 * shares with it.
 */
package company.thetool.everything.features.contracts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontWeight
import company.thetool.everything.features.automation.J
import company.thetool.everything.ui.kit.Capsule
import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** The "tap the page to place …" hint shown while a field type to place is chosen. */
internal class PlacementHint(
    val recipient: J?,
    val type: String,
    val activeType: MutableState<String?>,
) {
    /**
     * The AnimatedVisibilityScope receiver means Content can only be called inside an
     * AnimatedVisibility content block; the body uses none of the scope's members.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        val t = PrepareTypes.all.find { it.type == type }
        // A type missing from PrepareTypes falls back to its raw string, so a type "custom" reads
        // "place custom".
        val label = t?.label ?: type
        // Empty when there is no recipient or no "name" entry, so the sentence then ends in "for
        // ".
        val rName = recipient?.get("name")?.text ?: ""
        val rc = cHex(recipient?.get("color")?.text, Palette.accent)
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier
                .height(40.dp)
                .clip(Capsule)
                .background(Palette.panel)
                .border(1.dp, Palette.hairline, Capsule)
                .padding(start = 14.dp, end = 6.dp),
        ) {
            Box(Modifier.size(9.dp).background(rc, CircleShape))
            Text(
                "Tap the page to place $label for $rName",
                maxLines = 1,
                style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
            )
            // Remembered so tap gets the same lambda on every recomposition; it fires a light
            // haptic before clearing the chosen type.
            val onDismiss = remember { { Haptic.light(); activeType.value = null } }
            // The 24dp target centers the 12dp icon with 6dp on each side, which with the row's
            // 6dp end padding puts the icon 12dp from the capsule's right edge.
            Box(
                Modifier
                    .size(24.dp)
                    .tap(onClick = onDismiss),
                Alignment.Center,
            ) { IconView(Icon.x, 12.dp, color = Palette.secondary) }
        }
    }
}
