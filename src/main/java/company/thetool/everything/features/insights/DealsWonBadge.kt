/*
 * Calls the injected badge composable with the fixed key "deals_closed", exposed as a
 * parameterless slot.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class DealsWonBadge(private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = badge("deals_closed")
}
