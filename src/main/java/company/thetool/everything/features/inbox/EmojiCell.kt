/*
 * One square, tappable emoji cell for the picker grid; the tap goes straight to the caller's
 * onClick.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.tap

/** One emoji of the picker grid; a tap hands it on. */
@Composable
internal fun EmojiCell(emoji: String, onClick: () -> Unit) {
    // The height follows the column width the grid assigns, which keeps each cell square.
    Box(Modifier.aspectRatio(1f).tap(pressedScale = 0.85f, onClick = onClick), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = 26.sp)
    }
}
