/*
 * Supplies shared building blocks for inbox composer sheets: a tappable row with optional leading
 * content and trailing detail text, a padded hairline divider, reusable date formatters, and a
 * helper that snaps a date-time to the start of an hour.
 */
package company.thetool.everything.features.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Hairline
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type
import company.thetool.everything.ui.kit.tap
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Formatters are immutable, so one top-level instance serves every call; "h:mm a" renders 15:05 as
 * "3:05 PM" in the default locale.
 */
private val clock = DateTimeFormatter.ofPattern("h:mm a")
private val dayClock = DateTimeFormatter.ofPattern("EEE, d MMM, h:mm a")
private val shortWhen = DateTimeFormatter.ofPattern("MMM d, h:mm a")
private val scheduled = DateTimeFormatter.ofPattern("d MMM yyyy, h:mm a")

@Composable
internal fun SheetRow(
    label: String,
    detail: String? = null,
    emphasized: Boolean = true,
    color: Color? = null,
    leading: @Composable (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // Tap handling is applied before the padding, so the horizontal padding lies inside the
    // tappable area.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .tap(pressedScale = 1f) { onClick() }
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        leading?.invoke()
        // Weight 1f lets the label fill the leftover width, pushing any detail text to the row's
        // end; a null color falls back to Palette.ink.
        Text(
            label,
            Modifier.weight(1f),
            style = Type.sans(16.sp, if (emphasized) FontWeight.Medium else FontWeight.Normal, color ?: Palette.ink),
        )
        if (detail != null) Text(detail, style = Type.sans(13.sp, color = Palette.secondary))
    }
}

@Composable
internal fun SheetDivider() = Hairline(Modifier.padding(vertical = 4.dp))

/**
 * For example, 14:37:22 on a date becomes 14:00:00.0 on that same date with h = 14; withHour
 * throws DateTimeException when h is outside 0..23.
 */
internal fun LocalDateTime.atHour(h: Int): LocalDateTime =
    withHour(h).withMinute(0).withSecond(0).withNano(0)
