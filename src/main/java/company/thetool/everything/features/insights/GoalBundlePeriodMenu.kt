/*
 * Renders the period picker as a composable: it offers every GoalsModel period with its label and
 * writes the chosen value back into the shared period state.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Period options and their selection. */
internal class GoalBundlePeriodMenu(
    private val locked: Boolean,
    private val period: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each period is offered with its third Triple element set to true, and the list is
        // rebuilt from GoalsModel.periods on every recomposition.
        val options = GoalsModel.periods.map { Triple(it, GoalsModel.periodLabel(it), true) }
        BundleMenu(options, bundlePeriod(period), locked) { setBundlePeriod(period, it) }
    }
}
