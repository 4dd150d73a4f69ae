/*
 * Click handler that opens the edit page, /workflows/{id}/edit, for one row's workflow.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav

internal class OpenWorkflowEditPage(
    private val nav: AppNav,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  nav.open("/workflows/${row.id}/edit")
    }
}
