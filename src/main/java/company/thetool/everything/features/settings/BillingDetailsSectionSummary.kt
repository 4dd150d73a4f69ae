/*
 * Shows the given summary, or a prompt to add name, company and address when it is null.
 */
package company.thetool.everything.features.settings

import androidx.compose.runtime.Composable

internal class BillingDetailsSectionSummary(
  private val summary: String?,
) {
  @Composable
  operator fun invoke() {
    RowValue(summary ?: "Add your name, company, and address")
  }
}
