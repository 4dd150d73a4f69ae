package company.thetool.everything.features.inbox

import company.thetool.everything.data.Dates
import company.thetool.everything.data.htmlEntityDecoded
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Mail-client formatting helpers for the inbox. */
object InboxFormat {
	/** Short relative time: `12m`, `3h`, `6d`, `8 Jun` (given zone, UK format). */
	fun relative(iso: String?, now: Instant = Instant.now(), zone: ZoneId = ZoneId.systemDefault()): String {
		// A value that Dates.parse can't turn into an instant shows as an empty label.
		val instant = Dates.parse(iso) ?: return ""
		// Integer division truncates: 119 s gives "1m" and 7199 s gives "1h". Future instants make
		// seconds negative and read as "now".
		val seconds = ChronoUnit.SECONDS.between(instant, now)
		val minutes = seconds / 60
		val hours = seconds / 3600
		val days = seconds / 86400
		return when {
			minutes < 1L -> "now"
			minutes < 60L -> "${minutes}m"
			hours < 24L -> "${hours}h"
			days < 7L -> "${days}d"
			else -> instant.atZone(zone).format(DateTimeFormatter.ofPattern("d MMM", Locale.UK))
		}
	}

	/**
	 * Preview text out of a (possibly HTML) body: entities decoded first so
	 * escaped markup becomes real tags and gets stripped; whitespace collapsed
	 * to single spaces.
	 */
	fun plain(text: String?): String {
		if (text == null) return ""
		val decoded = text.htmlEntityDecoded()
		// The pattern can't cross a '>', so a lone '<' with no closing bracket survives.
		val stripped = decoded.replace(Regex("<[^>]+>"), "")
		// Newlines count as whitespace too, so the preview always comes out as one line.
		return stripped.replace(Regex("\\s+"), " ").trim()
	}

	/**
	 * Plain text → HTML: escapes markup and wraps each line in a div block;
	 * empty lines become <br>.
	 */
	fun html(text: String): String =
		text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.split("\n")
			.joinToString("") { if (it.isEmpty()) "<br>" else "<div>$it</div>" }
}
