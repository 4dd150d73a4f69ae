/*
 * Draws a centered pill-shaped label that passes clicks to its caller, with the label text and the
 * enabled flag passed to tap both driven by the has parameter.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

// Pill button for paging in more comments; not tappable while a load is running.
@Composable
internal fun LoadMore(has: Boolean, onClick: () -> Unit) {
    // The full-width box centers the pill horizontally, and the 12dp vertical padding separates it
    // from the content above and below.
    Box(Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // Clip comes before background so the card color fills only the capsule shape, and the
        // padding follows tap so it lies inside the tap area. With has true, the label reads
        // "Loading..." and tap gets enabled false.
        Text(
            if (has) "Loading..." else "Load more",
            modifier = Modifier.height(34.dp).clip(capsule).background(Palette.card).tap(enabled = !has, onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
            style = Type.sans(13.sp, FontWeight.Medium, Palette.ink),
        )
    }
}
