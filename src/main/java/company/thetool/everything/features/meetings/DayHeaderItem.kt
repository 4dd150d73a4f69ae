/*
 * Renders the header for one fixed date as a lazy list item by passing the stored day to
 * DayHeader.
 */
package company.thetool.everything.features.meetings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.time.LocalDate

private class DayHeaderItem(
    private val day: LocalDate,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        DayHeader(date = day)
    }
}
