/*
 * Holds a start date and an end date together as one immutable value.
 */
package company.thetool.everything.features.support

import java.time.LocalDate

data class CustomerRange(val start: LocalDate, val end: LocalDate)
