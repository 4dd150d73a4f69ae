package company.thetool.everything.features.calls

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class TestCallCarrierPill(
    private val carrierState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when {
            (changed and 3) == 2 && composer.skipping -> {
                composer.skipToGroupEnd()
            }
            else -> {
                if (isTraceInProgress()) {
                    traceEventStart(-1193187150, changed, -1, "company.thetool.everything.features.calls.TestCallSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous> (CallerIdHealth.kt:355)")
                }
                // first throws NoSuchElementException when carrierState holds a value that is no
                // carrier's first element, so the state must only ever be set from
                // CallsHealth.carriers.
                val carrier = CallsHealth.carriers.first { it.first == carrierState.value }
                SelectPill(carrier.second, null, composer, 0, 2)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
