package company.thetool.everything.features.inbox

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Reminder cadences ("Remind me") and the follow-up types offered when filing one
 * into a task.
 */
object InboxFollowUp {
	val cadences = listOf(
		"tomorrow" to "Tomorrow",
		"2_business_days" to "In 2 business days",
		"3_business_days" to "In 3 business days",
		"1_week" to "In 1 week",
		"2_weeks" to "In 2 weeks",
		"1_month" to "In 1 month",
	)

	/** Known messaging channels a follow-up can be tagged with. */
	val channels = setOf("email", "linkedin", "whatsapp", "sms", "imessage", "slack", "chat", "x", "reddit")

	/**
	 * Due time for a reminder cadence, counted from [from] and set to 9:00.
	 * Business-day cadences skip Saturdays and Sundays; unknown cadences fall
	 * back to one month.
	 */
	fun due(cadence: String, from: LocalDateTime = LocalDateTime.now()): LocalDateTime {
		// Walks forward one day at a time and counts only weekdays, so from a Friday, business(2)
		// skips Saturday and Sunday and lands on Tuesday.
		fun business(days: Int): LocalDateTime {
			var d = from
			var left = days
			while (left > 0) {
				d = d.plusDays(1)
				if (d.dayOfWeek != DayOfWeek.SATURDAY && d.dayOfWeek != DayOfWeek.SUNDAY) left--
			}
			return d
		}
		val base = when (cadence) {
			"tomorrow" -> from.plusDays(1)
			"2_business_days" -> business(2)
			"3_business_days" -> business(3)
			"1_week" -> from.plusDays(7)
			"2_weeks" -> from.plusDays(14)
			else -> from.plusMonths(1)
		}
		// The clock time of [from] is always discarded: "tomorrow" requested at 23:30 still gives
		// 9:00 the next day.
		return base.withHour(9).withMinute(0).withSecond(0).withNano(0)
	}

	/** Human label for a due time, relative to today where it reads naturally. */
	fun describe(due: LocalDateTime, from: LocalDate = LocalDate.now()): String {
		// Counts calendar dates rather than 24-hour spans, so 23:00 today to 9:00 tomorrow is 1.
		// Past dates go negative and fall to the date format.
		val days = ChronoUnit.DAYS.between(from, due.toLocalDate())
		return when {
			days == 0L -> "today"
			days == 1L -> "tomorrow"
			// Six days ahead at most, so a weekday name can't refer to two different dates.
			days in 2..6 -> due.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault())
			else -> due.format(DateTimeFormatter.ofPattern("MMM d"))
		}
	}

	/** The follow-up type that naturally completes when you reply via a channel. */
	fun defaultType(channel: String): String = when (channel) {
		"imessage", "messages" -> "send_message"
		"sms" -> "send_sms"
		"email" -> "reply_email"
		"linkedin" -> "linkedin_message"
		"whatsapp" -> "send_whatsapp"
		else -> "custom"
	}
}
