/*
 * Click handler that opens the workflow page for one row through the app navigator.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav

private class OpenWorkflowDetail(
    private val nav: AppNav,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  nav.open("/workflows/${row.id}")
    }
}
