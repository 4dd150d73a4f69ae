package company.thetool.everything.features.tasks

import java.time.LocalDate

/** The inclusive date window the task chart shows. */
data class TaskChartRange(val start: LocalDate, val end: LocalDate)
