/*
 * Invoking it calls the supplied badge composable with the key people_contacted.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class PeopleContactedBadge(private val badge: @Composable (String) -> Unit) {
	@Composable operator fun invoke() { badge("people_contacted") }
}
