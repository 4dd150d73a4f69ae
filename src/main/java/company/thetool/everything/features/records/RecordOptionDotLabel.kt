/*
 * Draws a picked option inside a row as a small colored dot followed by its label. When nothing is
 * picked, it draws a dimmed placeholder instead.
 */
package company.thetool.everything.features.records

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class RecordOptionDotLabel(
    private val picked: RecordOption?,
) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // The dot is drawn only for a non-null option: an 8 dp circle filled with RecordColors.dot
        // of the option's color.
        if (picked != null) {
            Box(
                modifier = Modifier
                    .then(Modifier.size(8.dp))
                    .then(Modifier.background(RecordColors.dot(picked.color), CircleShape)),
            )
        }
        // Without an option the placeholder uses the ink color at 0.5 alpha, so it looks like a
        // prompt rather than a chosen value.
        Text(
            text = picked?.label ?: "Select…",
            style = Type.sans(fontSize = 16.sp, color = if (picked == null) Palette.ink.copy(alpha = 0.5f) else Palette.ink),
        )
    }
}
