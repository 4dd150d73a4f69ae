/*
 * Renders an outline phone button labelled "Add phone" when the details have no "phone" text, else
 * "Edit phone". The label is read from details during composition, and a click sets editing to
 * "phone".
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionPhoneButton(
  private val details: MutableState<SJ>,
  private val editing: MutableState<String?>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    SettingsButton(label = if (details.value["phone"].text == null) "Add phone" else "Edit phone", kind = SettingsButtonKind.Outline) { editing.value = "phone" }
  }
}
