/*
 * Shows the source picker with a hint beneath it, and picking an option updates the source state.
 */
package company.thetool.everything.features.insights

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

/** The source option list and its selection plus the explanatory hint. */
internal class GoalBundleSourceMenu(
    private val locked: Boolean,
    private val kind: String,
    private val sources: MutableState<List<Pair<String, String>>>,
    private val source: MutableState<String>,
    private val sourceLabel: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // A fixed "Any source" entry always comes first, followed by each loaded source pair as id
        // and label, rebuilt from the sources state on every recomposition.
        val options = listOf(Triple("", "Any source", true)) +
            bundleSources(sources).map { Triple(it.first, it.second, true) }
        BundleMenu(options, bundleSource(source), locked) { setBundleSource(source, it) }
        // The hint is computed from locked, the source label, the current selection and kind, so
        // it follows the selection as it changes.
        Text(
            bundleSourceHint(locked, sourceLabel, source, kind),
            style = Type.sans(12.sp, color = Palette.secondary),
        )
    }
}
