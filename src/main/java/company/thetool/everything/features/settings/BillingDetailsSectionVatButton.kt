/*
 * Renders an outline button labelled "Add number" when the details lack "vatId" text, else "Edit
 * number". A click sets editing to "vat", not to the field name "vatId".
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionVatButton(
  private val details: MutableState<SJ>,
  private val editing: MutableState<String?>,
) {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    SettingsButton(label = if (details.value["vatId"].text == null) "Add number" else "Edit number", kind = SettingsButtonKind.Outline) { editing.value = "vat" }
  }
}
