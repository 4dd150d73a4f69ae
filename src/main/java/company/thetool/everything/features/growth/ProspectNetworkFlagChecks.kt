/*
 * Renders checkboxes for the fixed network-flag options; each toggle reports a query copy with
 * only networkFlags replaced.
 */
package company.thetool.everything.features.growth

import androidx.compose.runtime.Composable

internal class ProspectNetworkFlagChecks(
    private val q: ProspectPeopleQuery,
    private val onChange: (ProspectPeopleQuery) -> Unit
) {
  @Composable
  operator fun invoke() {
    Checks(ProspectFilterOptions.networkFlags, q.networkFlags) { onChange(q.copy(networkFlags = it)) }
  }
}
