/*
 * Supplies one fixed, ordered list of repeat choices for tasks.
 */
package company.thetool.everything.features.tasks

/** Preset repeat options: label to RFC5545 rrule (null = one-time). */
object TaskRepeats {
    /**
     * Biweekly and Quarterly reuse WEEKLY and MONTHLY with INTERVAL=2 and 3; the one-time null
     * entry comes first.
     */
    val all: List<Pair<String, String?>> = listOf(
        "Does not repeat" to null,
        "Daily" to "RRULE:FREQ=DAILY;INTERVAL=1",
        "Weekdays" to "RRULE:FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,TU,WE,TH,FR",
        "Weekly" to "RRULE:FREQ=WEEKLY;INTERVAL=1",
        "Biweekly" to "RRULE:FREQ=WEEKLY;INTERVAL=2",
        "Monthly" to "RRULE:FREQ=MONTHLY;INTERVAL=1",
        "Quarterly" to "RRULE:FREQ=MONTHLY;INTERVAL=3",
        "Yearly" to "RRULE:FREQ=YEARLY;INTERVAL=1",
    )
}
