/*
 * Renders checkboxes for the fixed network options; each toggle reports a query copy whose network
 * selection is replaced wholesale.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectNetworkChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    Checks(ProspectFilterOptions.network, q.network) { onChange(q.copy(network = it)) }
  }
}
