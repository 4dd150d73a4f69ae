/*
 * Renders a SelectFace whose label is the display text paired with the current unit.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import company.thetool.everything.features.automation.SelectFace

class CycleLabelFace(
    private val cycles: List<Pair<String, String>>,
    private val unit: String,
) {
    @Composable
    operator fun invoke() {
        // An unmatched unit such as "week" yields "Every week"; if several pairs share a key, the
        // first one wins.
        val label = cycles.firstOrNull { it.first == unit }?.second ?: "Every $unit"
        SelectFace(label, fieldWidth = 40.dp)
    }
}
