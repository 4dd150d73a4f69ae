package company.thetool.everything.features.support

import java.time.Instant
import kotlin.math.abs

/**
 * Client-side SLA status and countdown for a single ticket, computed from its due date.
 */
object TicketSla {
    /** A ticket is "at risk" once this many seconds or fewer of its SLA remain. */
    private const val AT_RISK_SECONDS = 4 * 3600L

    /** Default label and color for each SLA key. */
    val defaults: Map<String, Pair<String, String>> = mapOf(
        "within" to ("Within SLA" to "green"),
        "at_risk" to ("At risk" to "orange"),
        "breached" to ("Breached" to "red"),
    )

    /** `within` / `at_risk` / `breached`, or null when there is no due date or the ticket is terminal. */
    fun key(due: String?, terminal: Boolean, now: Instant = Instant.now()): String? {
        if (terminal) return null
        val dueInstant = SupportFormat.instant(due) ?: return null
        // Whole seconds: exactly 4h left (14400) is still at_risk, 14401 is within, and 0 left is
        // not yet breached.
        val remaining = dueInstant.epochSecond - now.epochSecond
        return when {
            remaining < 0 -> "breached"
            remaining <= AT_RISK_SECONDS -> "at_risk"
            else -> "within"
        }
    }

    /** The relative countdown beside the SLA chip: `overdue 3h` / `due in 5m`, or null when none applies. */
    fun hint(due: String?, terminal: Boolean, now: Instant = Instant.now()): String? {
        if (terminal) return null
        val dueInstant = SupportFormat.instant(due) ?: return null
        val seconds = (dueInstant.toEpochMilli() - now.toEpochMilli()) / 1000.0
        val minutes = Math.round(abs(seconds) / 60).toInt()
        // Each unit rounds the already-rounded one. 90 minutes gives "2h", and 2850 minutes rounds
        // to 48 hours, so it shows as "2d".
        val hours = Math.round(minutes / 60.0).toInt()
        val days = Math.round(hours / 24.0).toInt()
        val span = when {
            minutes < 60 -> "${minutes}m"
            hours < 48 -> "${hours}h"
            else -> "${days}d"
        }
        // Less than 30 seconds either side of due shows "due in 0m" or "overdue 0m".
        return if (seconds < 0) "overdue $span" else "due in $span"
    }
}
