/*
 * Shows a task's repeat rule by its display name, taken from the TaskRepeats.all pair whose second
 * value matches.
 */
package company.thetool.everything.features.tasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

@Composable
internal fun RowScope.RepeatRuleLabel(
    repeatRule: String?,
) {
    // The first matching pair wins, and a rule found in no pair shows as "Custom".
    val label = TaskRepeats.all.firstOrNull {
        it.second == repeatRule
    }?.first ?: "Custom"

    Text(
        label,
        style = Type.sans(16.sp, color = Palette.ink),
    )
}
