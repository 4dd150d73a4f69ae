/*
 * Renders the times-called filter chip. With TimesCalled.Any the chip shows the generic "Times
 * called" text and is inactive; with any other choice it shows that option's label and is active.
 */
package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable

internal class TimesCalledChip(
    private val filter: CallHistoryFilter,
) : @Composable
    () -> Unit
{
    @Composable
    override fun invoke() {
        MenuChip(
            text =
                if (filter.timesCalled == CallHistoryFilter.TimesCalled.Any) {
                    "Times called"
                } else {
                    filter.timesCalled.label
                },
            active = filter.timesCalled != CallHistoryFilter.TimesCalled.Any,
        )
    }

}
