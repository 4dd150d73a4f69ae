/*
 * Passes each true value on to the wrapped collector and drops every false value, suspending until
 * the downstream emit returns.
 */
package company.thetool.everything.features.insights

import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
internal class OverviewInboxCardFilteredCollector(
  @PublishedApi internal val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
  override suspend fun emit(it: Boolean) {
    if (it) collector.emit(it)
  }
}
