/*
 * Calls the injected badge composable with the fixed key "people_added", exposed as a
 * parameterless slot.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class PeopleAddedBadge(private val badge: @Composable (String) -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = badge("people_added")
}
