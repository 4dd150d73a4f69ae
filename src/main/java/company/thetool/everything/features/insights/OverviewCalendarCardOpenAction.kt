/*
 * Wraps AppNav as a (String) -> Unit callback that forwards each string to open.
 */
package company.thetool.everything.features.insights

import company.thetool.everything.nav.AppNav

internal class OverviewCalendarCardOpenAction(
  private val nav: AppNav,
) : (String) -> Unit {
  override fun invoke(it: String) {
    nav.open(it)
  }
}
