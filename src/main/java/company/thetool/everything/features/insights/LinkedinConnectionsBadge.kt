/*
 * Calls the supplied badge composable with the fixed key linkedin_connections_accepted when
 * invoked.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable

internal class LinkedinConnectionsBadge(private val badge: @Composable (String) -> Unit) {
	@Composable operator fun invoke() { badge("linkedin_connections_accepted") }
}
