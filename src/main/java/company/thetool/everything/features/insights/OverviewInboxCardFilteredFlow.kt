/*
 * A Flow that yields only the true values of its upstream, by collecting the upstream through an
 * OverviewInboxCardFilteredCollector.
 */
package company.thetool.everything.features.insights

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

@PublishedApi
internal class OverviewInboxCardFilteredFlow(
  @PublishedApi internal val upstream: Flow<Boolean>,
) : Flow<Boolean> {
  override suspend fun collect(collector: FlowCollector<Boolean>) {
    // Each collect call wraps the caller's collector anew and collects the upstream again.
    upstream.collect(OverviewInboxCardFilteredCollector(collector))
  }
}
