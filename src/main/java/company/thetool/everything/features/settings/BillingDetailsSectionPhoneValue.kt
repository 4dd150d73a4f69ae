/*
 * Shows the "phone" text from the details state, falling back to "-" when it is absent.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BillingDetailsSectionPhoneValue(
  private val details: MutableState<SJ>,
) {
  @Composable
  operator fun invoke() {
    RowValue(details.value["phone"].text ?: "-")
  }
}
