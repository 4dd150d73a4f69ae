/*
 * Gives conversation bubbles their per-channel fill colors and corner shapes; fills come from
 * adaptive pairs resolved inside composition, while shapes are plain values built without
 * composition.
 */
package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import company.thetool.everything.ui.kit.ContinuousShape
import company.thetool.everything.ui.kit.adaptive

/** The Messages / WhatsApp / Slack palette + matching bubble shapes. */
object MessagesBubble {
    val green = Color(0xFF34C759)
    val blueNewest = Color(0xFF1E99FF)
    val blueOldest = Color(0xFF4DBEFB)
    private val whatsappMine = adaptive(0xD9FDD4, 0x0A3A1F)
    private val muted = adaptive(0xF5F4ED, 0x302D2B)
    private val chatTheirs = adaptive(0xF0EFED, 0x2C2A29)
    private val whatsappTheirs = adaptive(0xF0EFED, 0x302D2B)
    private val theirsDefault = adaptive(0xF0EFED, 0)
    val text = adaptive(0x454545, 0xF4F1ED)
    val whatsappText = adaptive(0x111827, 0xF3F4F6)

    /**
     * Only WhatsApp gets a distinct outgoing fill, and every other channel uses muted.
     */
    @Composable
    fun mine(c: InboxChannel): Color = (if (c == InboxChannel.Whatsapp) whatsappMine else muted).current()

    @Composable
    fun theirs(c: InboxChannel): Color =
        when (c) {
            // Slack, X, Reddit and Chat share one incoming fill, WhatsApp has its own, and all
            // other channels fall back to theirsDefault.
            InboxChannel.Slack, InboxChannel.X, InboxChannel.Reddit, InboxChannel.Chat -> chatTheirs
            InboxChannel.Whatsapp -> whatsappTheirs
            else -> theirsDefault
        }.current()

    /**
     * Messages-style channels and Email get 18dp corners with one 6dp corner whose position swaps
     * with mine, LinkedIn gets uniform 16dp, and the rest get 16dp with the 6dp corner on one of
     * the last two positions, swapped by side.
     */
    fun shape(mine: Boolean, c: InboxChannel): Shape =
        if (c.isMessages || c == InboxChannel.Email) ContinuousShape(if (mine) 18.dp else 6.dp, if (mine) 6.dp else 18.dp, 18.dp, 18.dp) else if (c == InboxChannel.Linkedin) ContinuousShape(16.dp) else ContinuousShape(16.dp, 16.dp, if (mine) 6.dp else 16.dp, if (mine) 16.dp else 6.dp)
}
