package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import company.thetool.everything.ui.kit.Palette
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Display-mapping helpers for the settings screen.
 */
internal object Health {

    /** Carrier keys and their display names. */
    val carriers: List<Pair<String, String>> = listOf(
        "verizon" to "Verizon",
        "att" to "AT&T",
        "tmobile" to "T-Mobile",
        "hiya" to "Hiya",
    )

    /**
     * Display labels keyed by event type.
     */
    val eventLabel: Map<String, String> = mapOf(
        "fcr_code_sent" to "Registry",
        "fcr_submitted" to "Registered",
        "fcr_failed" to "Registry",
        "scored_flagged" to "Flagged",
        "auto_paused" to "Auto-paused",
        "alerted" to "Alerted",
        "probe" to "Probed",
        "label_recorded" to "Label recorded",
        "paused" to "Paused",
        "resumed" to "Resumed",
        "registered" to "Registration",
        "attestation" to "Attestation",
        "shaken_submitted" to "SHAKEN/STIR",
        "shaken_approved" to "SHAKEN/STIR",
        "shaken_rejected" to "SHAKEN/STIR",
        "recovered" to "Recovered",
    )

    /** Display labels keyed by SHAKEN/STIR review state. */
    val shakenLabel: Map<String, String> = mapOf(
        "draft" to "Not submitted",
        "pending-review" to "Submitted, awaiting Twilio review",
        "in-review" to "In review at Twilio",
        "twilio-approved" to "Approved: A-level attestation",
        "twilio-rejected" to "Rejected by Twilio",
    )

    /**
     * Any unrecognised status, including an empty string, falls back to "Healthy". Keep these keys
     * in step with statusDot, which maps the same unknown values to the success color.
     */
    fun statusLabel(s: String): String = when (s) {
        "flagged" -> "Flagged"
        "degraded" -> "Degraded"
        "watch" -> "Watch"
        else -> "Healthy"
    }

    /** Dot color per status: flagged=danger, watch=amber, degraded=warm, healthy=success. */
    @Composable
    fun statusDot(s: String): Color = when (s) {
        "flagged" -> Palette.danger
        "degraded" -> Color(0xFFF97316)
        "watch" -> Color(0xFFFBBF24)
        else -> SettingsTheme.success
    }

    /**
     * Format a 0–1 metric as a percent. Returns "–" when the value has no numeric form.
     */
    fun pct(v: SJ): String {
        // Math.round rounds half up and the value is not clamped: 0.456 gives "46%", 1.5 gives
        // "150%", and a NaN rounds to 0, giving "0%".
        v.double?.let { return "${Math.round(it * 100)}%" }
        // An en dash is the placeholder shown whenever double yields null.
        return "\u2013"
    }

    /** Case-insensitive regex search of [pattern] in [s]. */
    fun matches(s: String, pattern: String): Boolean =
        Regex(pattern, RegexOption.IGNORE_CASE).containsMatchIn(s)
}
