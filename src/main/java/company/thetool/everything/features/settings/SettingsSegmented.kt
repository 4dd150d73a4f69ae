/*
 * Draws a pill-shaped track that splits its width evenly among the options and fills the one whose
 * code equals [selected] with ink, drawing its title in the ground color. Tapping a segment hands
 * its code to [onSelect], and the fill moves only once the caller passes that code back as
 * [selected].
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap

/** One choice of a few (code to title), as a track of equal segments; the selected one is inked. */
@Composable
fun SettingsSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.clip(RoundedCornerShape(50)).background(Palette.field).padding(2.dp), horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Each pair is (code, title); if no code matches [selected], no segment is filled, and
        // duplicate codes fill every match.
        options.forEach { (code, title) ->
            val on = code == selected
            // weight(1f) gives every segment an equal share, so three options each take a third of
            // the row less the 2 dp gaps.
            Box(
                Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(50))
                    .background(if (on) Palette.ink else Color.Transparent).tap { onSelect(code) },
                contentAlignment = Alignment.Center,
            ) { Text(title, style = Type.sans(13.sp, FontWeight.Medium, if (on) Palette.ground else Palette.ink)) }
        }
    }
}
