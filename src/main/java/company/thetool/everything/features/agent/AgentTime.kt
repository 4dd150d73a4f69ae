package company.thetool.everything.features.agent

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * ISO time helpers for the agent store and UI. Small on purpose; no Android imports.
 */
object AgentTime {
    /**
     * Parse an ISO timestamp as an instant, with a zone offset, or without any zone
     * (taken as UTC). A space may stand in for the `T` separator. Returns null only
     * if nothing parses.
     */
    fun parse(raw: String?): Instant? {
        val s0 = raw?.trim().orEmpty()
        if (s0.isEmpty()) return null
        val s = if (s0.contains('T')) s0 else s0.replace(' ', 'T')
        return runCatching { Instant.parse(s) }
            .recoverCatching { OffsetDateTime.parse(s).toInstant() }
            .recoverCatching {
                // Retry with ":00" appended when the pattern matches.
                if (Regex("").containsMatchIn(s)) {
                    OffsetDateTime.parse("$s:00").toInstant()
                } else throw it
            }
            .recoverCatching { LocalDateTime.parse(s).atZone(ZoneId.of("UTC")).toInstant() }
            .getOrNull()
    }

    /** Current time as an ISO-8601 UTC string. */
    fun now(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    /**
     * Compact relative label for a message timestamp: `just now`, then minutes,
     * hours and days, then an absolute short date once it's a week old.
     * `""` for a missing/unparseable stamp.
     */
    fun relative(iso: String?, now: Instant = Instant.now()): String {
        val t = parse(iso) ?: return ""
        val mins = ((now.toEpochMilli() - t.toEpochMilli()) / 60_000).toInt()
        return when {
            mins < 1 -> "just now"
            mins < 60 -> "${mins}"
            mins / 60 < 24 -> "${mins / 60}"
            mins / 1440 < 7 -> "${mins / 1440}"
            else -> t.atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT))
        }
    }
}
