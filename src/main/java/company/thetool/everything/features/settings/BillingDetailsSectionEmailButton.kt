/*
 * Renders an outline "Edit email" button; a click sets the held editing state to "email", a change
 * seen by every reader of that state.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionEmailButton(
  private val editing: MutableState<String?>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    SettingsButton(label = "Edit email", kind = SettingsButtonKind.Outline) { editing.value = "email" }
  }
}
