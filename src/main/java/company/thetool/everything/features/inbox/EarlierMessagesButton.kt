/*
 * Draws a centered capsule label that says how many earlier messages a tap will show, and calls
 * showEarlier when it is tapped.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.capsule
import company.thetool.everything.ui.kit.tap

/** "Show N earlier" button; the count shown is capped at 50. */
@Composable
internal fun LazyItemScope.EarlierMessagesButton(start: Int, showEarlier: () -> Unit) {
    // The full-width box centers the capsule horizontally and leaves 6dp of space below it.
    Box(Modifier.fillMaxWidth().padding(bottom = 6.dp), contentAlignment = Alignment.Center) {
        // With start = 120 the label reads "Show 50 earlier", and with start = 7 it reads "Show 7
        // earlier". Padding comes last in the chain, so clip, background and tap all cover the
        // padded capsule.
        Text(
            "Show ${minOf(start, 50)} earlier",
            style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary),
            modifier = Modifier.clip(capsule).background(Palette.ink.copy(0.06f))
                .tap(onClick = showEarlier).padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
