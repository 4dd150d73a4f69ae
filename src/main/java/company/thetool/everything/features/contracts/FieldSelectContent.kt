package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.features.automation.SelectFace_6a0pyJM

/**
 * Composable option renderer for a field's select control. For each option it draws a select face,
 * marking it as the empty state when the field has no stored value. Composition is skipped when
 * the option is unchanged.
 */
internal class FieldSelectContent(private val values: SnapshotStateMap<String, String>, private val field: TField) : (String, Composer, Int) -> Unit {
    override fun invoke(p1: String, p2: Composer, p3: Int) {
        { option: String, composer: Composer, changed: Int ->
            var dirty = changed
            // Mark the option as changed or unchanged so recomposition can be skipped.
            if (changed and 6 == 0) dirty = dirty or if (composer.changed(option)) 4 else 2
            // Skips only when the option was reported unchanged and the composer allows skipping.
            if (dirty and 0x13 == 0x12 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(438532613, dirty, -1, "company.thetool.everything.features.contracts.TemplateFillSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TemplateUseScreen.kt:339)")
                // A missing key gives null, which becomes "", so the flag is true; a stored "abc"
                // makes it false.
                SelectFace_6a0pyJM(option, values[field.id].orEmpty().isEmpty(), 0.0f, composer, dirty and 0xe, 4)
                if (isTraceInProgress()) traceEventEnd()
            }
        }(p1, p2, p3)
    }
}
