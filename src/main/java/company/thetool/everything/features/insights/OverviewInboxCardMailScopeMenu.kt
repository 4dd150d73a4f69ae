/*
 * Shows a small menu whose label is the display name of the currently selected mail scope, found
 * by key.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class OverviewInboxCardMailScopeMenu(
  private val scopes: List<Triple<String, String, Icon>>,
  private val mailScope: MutableState<String>,
) {
  @Composable
  operator fun invoke() {
    // If no scope key matches the state value, or the list is empty, the label falls back to
    // "Whole inbox".
    OverviewSmallMenu(scopes.firstOrNull { it.first == mailScope.value }?.second ?: "Whole inbox")
  }
}
