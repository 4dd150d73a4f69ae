package company.thetool.everything.features.inbox

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusDot
import company.thetool.everything.ui.kit.Type

/** The label of a conversation chip (channel, status, tag). */
@Composable
internal fun ChipText(text: String) =
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Type.sans(12.sp, FontWeight.Medium, Palette.secondary))

/** The small status dot of a chip. */
@Composable
internal fun StatusDotSmall(color: Color) = StatusDot(color, 6.dp)
