/*
 * Maps a metric key string to a colour and to an icon, so the same key yields a matching pair.
 * Colours come from four SeqColors groups. Icons mix SqIcon, looked up by name, with kit IconView
 * glyphs, and any key without a branch gets a plain dot.
 */
package company.thetool.everything.features.sequences

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.Icon
import company.thetool.everything.ui.kit.IconView

/** Metric/status colour and icon, looked up by metric key. */
internal object SeqMetricColor {
    /**
     * Contacted, sent and added are listed, but they give the same neutral as the else branch.
     * Voicemail and no_answer have icons yet fall through here to neutral.
     */
    @Composable
    fun of(key: String): Color = when (key) {
        "accepted", "meeting_set", "meetings", "replied" -> SeqColors.positive
        "connected", "answered" -> SeqColors.info
        "opened", "reopened" -> SeqColors.warning
        "clicked" -> SeqColors.info
        "contacted", "sent", "added" -> SeqColors.neutral
        else -> SeqColors.neutral
    }

    /**
     * Every branch draws at 14.dp, so icons for all keys take the same width in a row.
     */
    @Composable
    fun Icon(key: String, color: Color) = when (key) {
        "accepted" -> SqIcon("person-check", 14.dp, color)
        "connected", "answered" -> SqIcon("person-check", 14.dp, color)
        "voicemail" -> SqIcon("voicemail", 14.dp, color)
        "opened", "reopened" -> IconView(Icon.eye, 14.dp, tint = color)
        "replied" -> IconView(Icon.reply, 14.dp, tint = color)
        "clicked" -> SqIcon("mouse-pointer-click", 14.dp, color)
        "meeting_set", "meetings" -> IconView(Icon.calendar, 14.dp, tint = color)
        "contacted", "sent", "added" -> SqIcon("people-group", 14.dp, color)
        "no_answer" -> SqIcon("phone-off", 14.dp, color)
        // Unknown keys get a small coloured dot in an icon-wide slot.
        else -> Box(Modifier.width(14.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.size(8.dp).background(color, CircleShape))
        }
    }
}
