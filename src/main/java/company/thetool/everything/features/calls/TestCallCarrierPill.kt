package company.thetool.everything.features.calls

import androidx.compose.runtime.Composable

/** The test-call sheet's carrier picker trigger: the picked carrier's name in a select pill. */
internal class TestCallCarrierPill(
    private val carrier: String,
) {
    @Composable
    operator fun invoke() {
        // first throws NoSuchElementException when carrier is no carrier's first element, so
        // the picked value must only ever come from CallsHealth.carriers.
        val picked = CallsHealth.carriers.first { it.first == carrier }
        SelectPill(picked.second, null)
    }
}
