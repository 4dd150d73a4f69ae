package company.thetool.everything.ui.kit

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared look for the app's tables, kept in one place.
 */
object PinnedTableStyle {
    /** Header band colour, light and dark. */
    val header: Adaptive = adaptive(0xF9F9F5, 0x262422)

    /** Column header label. */
    @Composable
    fun Head(title: String, width: Dp) {
        // Width comes before padding, so the 12dp each side is taken out of the given width
        // instead of added to it.
        Text(
            title,
            modifier = Modifier.width(width).padding(horizontal = 12.dp),
            maxLines = 1,
            style = Type.sans(12.sp, FontWeight.Medium, Palette.ink.copy(alpha = 0.75f)),
        )
    }

    /** Dim dash shown for a missing value. */
    @Composable
    fun Faint() {
        // Alpha 0.30 against the heading's 0.75 makes a missing value read fainter than the column
        // labels.
        Text("-", style = Type.sans(12.sp, color = Palette.ink.copy(alpha = 0.30f)))
    }
}
