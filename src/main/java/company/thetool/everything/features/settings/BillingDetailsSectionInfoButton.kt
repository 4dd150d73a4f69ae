/*
 * Renders an outline button labelled "Add information" when no summary was given and "Edit
 * information" otherwise; either way a click sets editing to "info".
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionInfoButton(
  private val summary: String?,
  private val editing: MutableState<String?>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    SettingsButton(label = if (summary == null) "Add information" else "Edit information", kind = SettingsButtonKind.Outline) { editing.value = "info" }
  }
}
