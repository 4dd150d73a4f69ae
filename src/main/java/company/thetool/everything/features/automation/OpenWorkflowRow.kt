/*
 * Click handler that picks a route from the row's deleted flag: deleted rows open /workflows/{id},
 * others the edit page.
 */
package company.thetool.everything.features.automation

import company.thetool.everything.nav.AppNav

internal class OpenWorkflowRow(
    private val nav: AppNav,
    private val row: WorkflowRow,
) : () -> Unit {
    override fun invoke() {
  nav.open(
          if (row.deleted) "/workflows/${row.id}"
          else "/workflows/${row.id}/edit"
      )
    }
}
