/*
 * Shows a small menu whose label is the display name of the current view, found by its key.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class OverviewInboxCardViewMenu(
  private val views: List<Pair<String, String>>,
  private val view: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // An unknown key shows "Email". The extra true argument is passed to OverviewSmallMenu
    // unchanged.
    OverviewSmallMenu(views.firstOrNull { it.first == view.value }?.second ?: "Email", true)
  }
}
