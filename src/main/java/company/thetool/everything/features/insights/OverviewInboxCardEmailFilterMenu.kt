/*
 * Shows a small menu whose label is the display name of the currently selected email filter, found
 * by matching the filter key to the state value.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class OverviewInboxCardEmailFilterMenu(
  private val filters: List<Triple<String, String, Icon>>,
  private val emailFilter: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // If no filter key matches the state value, or the list is empty, the label falls back to
    // "Unread".
    OverviewSmallMenu(filters.firstOrNull { it.first == emailFilter.value }?.second ?: "Unread")
  }
}
