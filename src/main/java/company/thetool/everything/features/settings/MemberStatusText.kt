/*
 * Shows a member's status from seatPaid alone: paid seats read "Active" in the ink color, unpaid
 * ones "Inactive" in the secondary color.
 */
package company.thetool.everything.features.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun RowScope.MemberStatusText(row: UsersRow) = Text(text = if (row.seatPaid) "Active" else "Inactive", style = Type.sans(13.sp, color = if (row.seatPaid) Palette.ink else Palette.secondary))
