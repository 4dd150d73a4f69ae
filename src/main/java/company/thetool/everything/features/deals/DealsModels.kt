package company.thetool.everything.features.deals

import java.time.LocalDate
import java.time.temporal.ChronoUnit

// Whole calendar days between two dates. Negative when [a] is after [b].
fun daysBetween(a: LocalDate, b: LocalDate): Long = ChronoUnit.DAYS.between(a, b)
