/*
 * Shows the "vatId" text from the details state, or "-" when it has none.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionVatValue(
  private val details: MutableState<SJ>,
) {
  @Composable
  operator fun invoke() {
    RowValue(details.value["vatId"].text ?: "-")
  }
}
