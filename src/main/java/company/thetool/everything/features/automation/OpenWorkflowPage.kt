/*
 * Click handler opening /workflows/{id} for one row, the same route OpenWorkflowDetail opens.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav

internal class OpenWorkflowPage(
    private val nav: AppNav,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  nav.open("/workflows/${row.id}")
    }
}
