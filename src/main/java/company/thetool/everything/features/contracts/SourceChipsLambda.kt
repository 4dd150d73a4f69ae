package company.thetool.everything.features.contracts

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Draws one toggle pill per source pair. The first value is what gets stored and the second is the
 * label shown.
 */
internal class SourceChipsLambda(
    private val sources: List<Pair<String, String>>,
    private val sourceDelegate: MutableState<String>,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        scope: FlowRowScope,
        composer: Composer,
        changed: Int
    ) {
        // When the change flags report nothing changed and the composer allows skipping, the whole
        // row is skipped.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                467516342,
                changed,
                -1,
                "company.thetool.everything.features.contracts.CUploadForm.<anonymous>.<anonymous>.<anonymous> (ContractsNew.kt:279)"
            )
        }
        for (s in sources) {
            // Only the pill whose key equals the stored value shows as selected. If nothing
            // matches, no pill is selected.
            val selected = sourceDelegate.value == s.first
            composer.startReplaceGroup(2077737625)
            val sourceChanged = composer.changed(s.first)
            var onClick = composer.rememberedValue()
            // The click handler is rebuilt only when this source's key changed or nothing was
            // remembered yet. Otherwise each pill keeps the same handler across recompositions.
            if (sourceChanged || onClick === Composer.Empty) {
                onClick = {
                    sourceDelegate.value = s.first
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            CTogglePill(
                s.second,
                null,
                null,
                null,
                selected,
                onClick as () -> Unit,
                composer,
                0,
                0xE
            )
        }
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
