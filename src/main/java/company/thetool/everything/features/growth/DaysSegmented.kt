/*
 * Shows a 7/30/90-day range picker inside a row. It reads and writes a shared MutableIntState, so
 * whatever else observes that state reacts when the selection changes.
 */
package company.thetool.everything.features.growth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.settings.SettingsSegmented

internal class DaysSegmented(
    private val days: MutableIntState,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        it: RowScope,
    ) {
        // Each first value is the code stored in the state and must parse as an Int, and each
        // second value is the visible label. For example, picking "30d" sets days to 30.
        val options = listOf("7" to "7d", "30" to "30d", "90" to "90d")
        // If days holds a value other than 7, 30 or 90, the selected string matches none of the
        // option codes.
        SettingsSegmented(
            options = options,
            selected = days.intValue.toString(),
            onSelect = { code -> days.intValue = code.toInt() },
            modifier = Modifier.padding(start = 12.dp).size(width = 150.dp, height = 34.dp),
        )
    }
}
