/*
 * Shows a row's status in a DotBadge, passing the status and its UsersDot.status mapping.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MemberSheetStatusDot(row: UsersRow) {
  DotBadge(row.status, UsersDot.status(row.status))
}
