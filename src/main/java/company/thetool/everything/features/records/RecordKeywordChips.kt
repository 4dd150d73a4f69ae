/*
 * Renders each keyword as a capsule chip with a tappable remove icon, inside a FlowRow so the
 * chips wrap across lines. The component keeps no state of its own: removing a chip builds a new
 * list without that keyword and hands it to onUpdate, so the chip only disappears once the caller
 * passes the updated list back in.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.semanticsLabel
import company.thetool.everything.ui.kit.tap

@Composable
fun FlowRowScope.RecordKeywordChips(
    keywords: List<String>,
    onUpdate: (List<String>) -> Unit,
) {
    // An empty list renders nothing; duplicate keywords each get a chip, and removing one drops
    // every copy because filterNot matches by equality.
    for (kw in keywords) {
        // Padding is 9dp at the start but only 4dp at the end, where the 16dp remove box fills the
        // trailing side.
        Row(
            modifier =
                Modifier
                    .height(28.dp)
                    .clip(capsule)
                    .background(Palette.chipFill)
                    .border(1.dp, Palette.chipBorder, capsule)
                    .padding(start = 9.dp, end = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(kw, style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = .85f)))
            // Remove button: drops this keyword from the list.
            Box(
                modifier =
                    Modifier
                        .size(16.dp)
                        .tap { onUpdate(keywords.filterNot { it == kw }) }
                        .semanticsLabel("Remove $kw"),
                contentAlignment = Alignment.Center,
            ) {
                // The 10dp icon sits centered in a 16dp tap target.
                IconView(Icon.x, 10.dp, tint = RecordInk.muted)
            }
        }
    }
}
