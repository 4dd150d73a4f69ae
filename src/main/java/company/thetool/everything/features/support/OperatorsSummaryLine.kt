/*
 * Shows an operator's intro and deal counts as one small line in the secondary color.
 */
package company.thetool.everything.features.support

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/**
 * Each noun gets an "s" unless its count is exactly 1, so intros 0 and deals 1 give "0 intros · 1
 * deal".
 */
@Composable
internal fun RowScope.OperatorsSummaryLine(op: PartnerOperator) = Text(
    "${op.intros} intro${if (op.intros == 1) "" else "s"} · ${op.deals} deal${if (op.deals == 1) "" else "s"}",
    style = Type.sans(12.sp, color = Palette.secondary),
)
