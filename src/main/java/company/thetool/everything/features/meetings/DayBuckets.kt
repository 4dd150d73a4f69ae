package company.thetool.everything.features.meetings

import java.time.LocalDate

/**
 * Buckets [events] by the day their start falls on, split into timed and all-day events.
 * Events without a start instant are skipped.
 */
internal class DayBuckets(events: List<MtgEvent>) {
    val timed: MutableMap<LocalDate, MutableList<MtgEvent>> = mutableMapOf()
    val allDayByDay: MutableMap<LocalDate, MutableList<MtgEvent>> = mutableMapOf()
    var allDay: List<MtgEvent>

    init {
        val allDayList = mutableListOf<MtgEvent>()
        // allDay points at the same list the loop fills, so it ends holding every all-day event in
        // input order.
        allDay = allDayList
        events.forEach { ev ->
            val start = getStartInstant(ev) ?: return@forEach
            // Events go under their start day only, even if they run longer.
            val day = MtgDate.day(start)
            // All-day events land in both allDay and allDayByDay.
            if (isAllDay(ev)) {
                allDayList += ev
                allDayByDay.getOrPut(day) { mutableListOf() } += ev
            } else {
                timed.getOrPut(day) { mutableListOf() } += ev
            }
        }
    }
}
