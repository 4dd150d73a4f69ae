/*
 * Binds a date-only Start Date picker to startDate, converting to and from the picker's
 * start-of-day date-time.
 */
package company.thetool.everything.features.deals

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.BrandDatePicker
import company.thetool.everything.ui.kit.DateParts
import java.time.LocalDate

internal class DealFormSheetStartDatePicker(private val startDate: MutableState<LocalDate?>) {

    @Composable
    operator fun invoke() {
        // A null date shows today, yet startDate stays null until the user picks a date.
        BrandDatePicker(
            value = (startDate.value ?: LocalDate.now()).atStartOfDay(),
            onValueChange = { startDate.value = it.toLocalDate() },
            label = "Start Date",
            parts = DateParts.Date,
        )
    }
}
