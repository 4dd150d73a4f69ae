package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import company.thetool.everything.ui.kit.PinnedTableStyle

// Header cells of the persona table, one per entry in personaColumns.

internal val personaHeader: @Composable RowScope.() -> Unit = {
    for ((_, column) in personaColumns) {
        // The key is ignored. column.second is a bare number turned into dp here, and headers
        // follow personaColumns' order.
        PinnedTableStyle.Head(column.first, column.second.dp)
    }
}
