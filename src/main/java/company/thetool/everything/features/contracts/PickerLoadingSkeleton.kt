/*
 * Draws five single-line placeholder rows with a dot lead, lighter than the four two-line,
 * icon-led rows of ContractsNewItems.loadingSkeleton.
 */
package company.thetool.everything.features.contracts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.SkelLead
import company.thetool.everything.ui.kit.SkelRows
import androidx.compose.ui.unit.dp

internal val PickerLoadingSkeleton: @Composable LazyItemScope.() -> Unit =
    @Composable
    {
      SkelRows(count = 5, lead = SkelLead.Dot, lines = 1, linesSpacing = 11.dp)
    }
