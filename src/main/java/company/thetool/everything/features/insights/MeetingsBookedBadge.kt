/*
 * Calls the injected badge composable with the fixed key "meetings_booked", exposed as a
 * parameterless slot.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class MeetingsBookedBadge(private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = badge("meetings_booked")
}
