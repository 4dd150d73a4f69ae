package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Adaptive
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import company.thetool.everything.ui.kit.adaptive

/**
 * Config keys are the canonical disposition keys, and legacy maps old labels onto them. "left
 * voicemail" maps to voicemail, not left_voicemail. Several keys share a slot, e.g. gatekeeper,
 * voicemail and busy all use 3.
 */
object CallDisposition {
    // Each disposition -> (label, palette index 1..8) on the fixed 8-hue ring.
    private val config = mapOf(
        "connected" to ("Connected" to 1),
        "meeting_booked" to ("Meeting" to 2),
        "callback_scheduled" to ("Callback" to 5),
        "info_sent" to ("Info Sent" to 2),
        "referred" to ("Referred" to 4),
        "gatekeeper" to ("Gatekeeper" to 3),
        "voicemail" to ("Voicemail" to 3),
        "left_voicemail" to ("Left VM" to 3),
        "no_answer" to ("No Answer" to 7),
        "busy" to ("Busy" to 3),
        "not_interested" to ("Not Interested" to 6),
        "invalid_number" to ("Invalid" to 6),
    )

    /**
     * Index is slot minus one; light and dark must stay eight long and aligned slot for slot.
     */
    private val light = longArrayOf(10337951L, 10928080L, 13940886L, 13217991L, 11059392L, 13936800L, 12105121L, 11583400L)
    private val dark = longArrayOf(6217888L, 8046832L, 16107898L, 15244000L, 7332060L, 16749952L, 15260832L, 12117644L)

    /** The workspace's own dispositions' names by id (the calling API's list), read with the built-in labels. */
    var names by mutableStateOf(emptyMap<String, String>())

    /** Human label for a disposition-config key or a workspace disposition's id (falls back to the raw key). */
    fun label(value: String): String = config[value]?.first ?: names[value] ?: value

    /** Readable (light/dark-theme) ring color for palette slot `i` (1..8). */
    @Composable
    fun ring(i: Int): Color {
        // Out-of-range slots clamp: 0 or below gives slot 1, 9 or above gives slot 8.
        val index = (i - 1).coerceIn(0, light.lastIndex)
        return Adaptive.current(adaptive(light[index], dark[index]))
    }

    /** Color for a canonical disposition key (slot 7 when unknown). */
    @Composable
    fun color(value: String): Color = ring(config[value]?.second ?: 7)

    /** Saturated palette-family color for a raw config dot color name. */
    @Composable
    fun dot(s: String?): Color = when (s ?: "") {
        "violet" -> Color(0xFF8B6FD8)
        "teal" -> Color(0xFF2BA8A0)
        "orange" -> Color(0xFFE8894A)
        "yellow" -> Color(0xFFE0B23A)
        "red" -> Palette.danger
        "green" -> StatusPalette.success
        "blue" -> Color(0xFF5B8DEF)
        "gray" -> StatusPalette.muted
        "darkgray" -> Palette.ink.copy(alpha = 0.42f)
        "" -> StatusPalette.muted
        else -> StatusPalette.color(s) ?: StatusPalette.muted
    }

    /** Maps a call's answered-by / final status to an outcome key. */
    fun outcome(answeredBy: String?, status: String?): String? {
        val ab = answeredBy ?: ""
        return when {
            // Machine detection outranks status: answeredBy "machine_end" with status "completed"
            // gives "voicemail-detected".
            ab.startsWith("machine") || ab == "fax" -> "voicemail-detected"
            status == "completed" -> "completed"
            // Canceled counts as failed; any other status, including null, returns null.
            status == "failed" || status == "canceled" -> "failed"
            status == "no-answer" -> "no-answer"
            status == "busy" -> "busy"
            else -> null
        }
    }


    /** Old free-text outcome labels -> canonical disposition keys. */
    val legacy = mapOf(
        "meeting booked" to "meeting_booked",
        "connected" to "connected",
        "callback" to "callback_scheduled",
        "info sent" to "info_sent",
        "referred" to "referred",
        "gatekeeper" to "gatekeeper",
        "not interested" to "not_interested",
        "left voicemail" to "voicemail",
        "no answer" to "no_answer",
    )
}
