/*
 * Turns the reputation data attached to a calling number into display text and colors for the
 * Calls health screens. Lookup maps translate server codes for carriers, events and SHAKEN/STIR
 * states into labels. statusLabel and statusDot read the same status strings and send any unknown
 * value to Healthy and the success color. summary reads a number's reputation object and its
 * metrics, then builds one dot-separated sentence either from traffic figures or, when metrics are
 * marked insufficient, from the first listed reason.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.data.bool
import company.thetool.everything.data.double
import company.thetool.everything.data.int
import company.thetool.everything.data.obj
import company.thetool.everything.data.str
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.StatusPalette
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.util.Locale
import kotlin.math.roundToInt
import kotlin.text.RegexOption

/** Shared vocabulary for the Calls health surface. */
object CallsHealth {
    /**
     * Pairs each server carrier key with its display name, kept as a list so display order stays
     * fixed.
     */
    val carriers = listOf("verizon" to "Verizon", "att" to "AT&T", "tmobile" to "T-Mobile", "hiya" to "Hiya")

    val eventLabel = mapOf(
        "fcr_code_sent" to "Registry", "fcr_submitted" to "Registered", "fcr_failed" to "Registry",
        "scored_flagged" to "Flagged", "auto_paused" to "Auto-paused", "alerted" to "Alerted",
        "probe" to "Probed", "label_recorded" to "Label recorded", "paused" to "Paused",
        "resumed" to "Resumed", "registered" to "Registration", "attestation" to "Attestation",
        "shaken_submitted" to "SHAKEN/STIR", "shaken_approved" to "SHAKEN/STIR",
        "shaken_rejected" to "SHAKEN/STIR", "recovered" to "Recovered",
    )

    // Plain-English SHAKEN/STIR status.
    val shakenLabel = mapOf(
        "draft" to "Not submitted",
        "pending-review" to "Submitted, awaiting Twilio review",
        "in-review" to "In review at Twilio",
        "twilio-approved" to "Approved: A-level attestation",
        "twilio-rejected" to "Rejected by Twilio",
    )

    fun statusLabel(s: String): String = when (s) {
        "degraded" -> "Degraded"
        "flagged" -> "Flagged"
        "watch" -> "Watch"
        else -> "Healthy"
    }

    @Composable
    fun statusDot(s: String): Color = when (s) {
        "flagged" -> Palette.danger
        "degraded" -> Color(0xFFF97316)
        "watch" -> Color(0xFFFBBF24)
        else -> StatusPalette.success
    }

    /**
     * Scales a 0–1 fraction to a whole percent, so 0.456 becomes 46%, and shows a dash when the
     * value is absent.
     */
    fun pct(v: Double?): String = if (v == null) "-" else "${(v * 100).roundToInt()}%"

    fun name(n: JsonObject): String =
        n.str("friendly_name") ?: PhoneFormat.display(n.str("phone_number") ?: "")

    // Case-insensitive search for the pattern anywhere in the string.
    fun matches(s: String, pattern: String): Boolean =
        pattern.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(s)

    // Plain-English status summary for a number.
    fun summary(n: JsonObject): String {
        val rep = n.obj("reputation")
        val m = rep.obj("metrics")
        var s = statusLabel(rep.str("status") ?: "healthy")
        rep.int("health_score")?.let { s += " · health $it/100" }
        // Traffic figures are added only when metrics exist and are not marked insufficient, and a
        // missing flag counts as sufficient; absent counts read as 0 and absent rates as a dash.
        if (m != null && m.bool("insufficient") != true) {
            val dv = m.double("daily_volume_7d") ?: 0.0
            // Whole volumes print without a decimal and others with one place, so 12.0 gives 12
            // and 3.46 gives 3.5; Locale.US keeps a dot as separator on any device locale.
            val vol = if (dv % 1.0 == 0.0) dv.toInt().toString() else String.format(Locale.US, "%.1f", dv)
            val ans = pct(m.double("recent_answer_rate"))
            val calls = m.int("recent_calls") ?: 0
            val h = m.int("window_hours") ?: 0
            val base = pct(m.double("baseline_answer_rate"))
            val peers = pct(m.double("peer_answer_rate"))
            s += " · answered $ans of $calls calls in ${h}h (baseline $base, other numbers $peers) · $vol/day"
        }
        if (m != null && m.bool("insufficient") == true) {
            m["reasons"]?.let { r ->
                val arr = r as? JsonArray
                // Only the first reason is shown; toString on a JSON string keeps its quotes, so
                // they are trimmed off.
                arr?.firstOrNull()?.toString()?.trim('"')?.let { s += " · $it" }
            }
        }
        return s
    }
}
