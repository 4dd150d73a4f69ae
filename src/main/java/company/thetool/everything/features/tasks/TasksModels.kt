/*
 * Date helpers convert between LocalDateTime and Instant through TaskDates.zone, and taskPlain
 * flattens HTML to one trimmed line; &amp; is decoded after the other entities, so "&amp;lt;"
 * becomes "&lt;" rather than "<".
 */
package company.thetool.everything.features.tasks

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

// ─── date helpers ─────────────────────────────────────────────────────────
internal fun tomorrowMorning(): LocalDateTime = LocalDate.now().plusDays(1).atTime(LocalTime.of(9, 0))

/**
 * Local times that are skipped or repeated at a zone transition resolve by ZonedDateTime's usual
 * rules.
 */
internal fun LocalDateTime.instant(): Instant = atZone(TaskDates.zone).toInstant()

internal fun Instant.localDateTime(): LocalDateTime = atZone(TaskDates.zone).toLocalDateTime()

/** Reduce HTML to a plain-text line: tags stripped, common entities decoded, whitespace collapsed. */
internal fun taskPlain(html: String?): String =
    (html ?: "")
        .replace(Regex("<[^>]+>"), "")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&nbsp;", " ")
        .replace("&amp;", "&")
        .replace(Regex("\\s+"), " ")
        .trim()
