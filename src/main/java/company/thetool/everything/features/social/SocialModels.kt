/*
 * Turns counts and elapsed times into short display labels, draws a round reaction badge, and adds
 * small helpers on optional JSON elements; each function stands alone and shares no state.
 */
package company.thetool.everything.features.social

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import company.thetool.everything.data.double_
import company.thetool.everything.ui.kit.IconView
import company.thetool.everything.ui.kit.Palette
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

fun socialAgo(d: Instant?, now: Instant = Instant.now()): String {
    if (d == null) return ""
    // Whole minutes, truncated; a timestamp after now gives a negative count and so shows "now".
    val m = Duration.between(d, now).toMinutes()
    return when {
        m < 1 -> "now"
        m < 60 -> "${m}m"
        m < 24 * 60 -> "${m / 60}h"
        // Each band divides down to its own unit, e.g. 150 minutes gives "2h" and 4,400 minutes
        // gives "3d"; a week or more shows the day and month instead.
        m < 7 * 24 * 60 -> "${m / (24 * 60)}d"
        else -> DateTimeFormatter.ofPattern("d MMM", Locale.UK)
            .format(d.atZone(ZoneId.systemDefault()))
    }
}

fun compact(n: Int): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0).replace(".0M", "M")
    // From 10,000 up the value is truncated with no decimal, so 12,345 shows "12K"; below that
    // 2,000 formats as "2.0K" and is trimmed to "2K".
    n >= 10_000 -> "${n / 1000}K"
    n >= 1_000 -> "%.1fK".format(n / 1000.0).replace(".0K", "K")
    else -> "$n"
}

/**
 * Group separators follow the default locale.
 */
fun grouped(n: Int): String = "%,d".format(n)

@Composable
fun ReactionBadgeView(type: String, size: Dp = 16.dp) {
    Box(
        Modifier.size(size).background(ReactionBadge.color(type), CircleShape)
            .border(1.2.dp, Palette.card, CircleShape),
        contentAlignment = Alignment.Center,
    ) { IconView(ReactionBadge.icon(type), size * 0.58f, tint = Color.White) }
}

// True for a missing element or a JSON null.
fun JsonElement?.isNullish(): Boolean = this == null || this is JsonNull
/**
 * Hands the receiver and key to double_ and returns its result.
 */
fun JsonElement?.num(key: String): Double? = double_(this, key)
