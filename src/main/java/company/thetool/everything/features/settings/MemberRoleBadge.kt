/*
 * Shows a member row's role as a badge colored by UsersDot.role.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.MemberRoleBadge(row: UsersRow) = DotBadge(row.role, UsersDot.role(row.role))
