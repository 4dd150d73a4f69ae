/*
 * Invoking it calls the supplied badge composable with the key meetings_booked.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class MeetingsBadge(private val badge: @Composable (String) -> Unit) {
	@Composable operator fun invoke() { badge("meetings_booked") }
}
