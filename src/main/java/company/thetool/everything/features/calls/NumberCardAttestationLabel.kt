package company.thetool.everything.features.calls

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class NumberCardAttestationLabel(
    private val att: String,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // When the bits under mask 3 equal 2 and the composer allows skipping, the input is
        // unchanged and the pill keeps its last output.
        when {
            (changed and 3) == 2 && composer.skipping -> {
                composer.skipToGroupEnd()
            }
            else -> {
                if (isTraceInProgress()) {
                    traceEventStart(-229149966, changed, -1, "company.thetool.everything.features.calls.NumberCard.<anonymous>.<anonymous>.<anonymous> (CallerIdHealth.kt:335)")
                }
                // An empty attestation shows "Attestation ?"; a value of "B" shows "SHAKEN B".
                SelectPill(if (att.isEmpty()) "Attestation ?" else "SHAKEN $att", null, composer, 0, 2)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
