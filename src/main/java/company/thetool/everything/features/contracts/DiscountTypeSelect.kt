/*
 * Composable lambda that shows a quote line's discount type as a select label. Composition is
 * skipped when Compose reports nothing changed and the composer allows skipping.
 */
package company.thetool.everything.features.contracts

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.unit.Dp
import company.thetool.everything.features.automation.SelectFace_6a0pyJM

internal class DiscountTypeSelect(private val line: QuoteLine) : (Composer, Int) -> Unit {
    override fun invoke(p1: Composer, p2: Int) {
        { composer: Composer, changed: Int ->
            if (changed and 3 == 2 && composer.skipping) {
                composer.skipToGroupEnd()
            } else {
                if (isTraceInProgress()) traceEventStart(-1144144847, changed, -1, "company.thetool.everything.features.contracts.TemplateFillSheet.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TemplateUseScreen.kt:374)")
                // Maps "percent" to "Percent (%)" and "fixed" to "Fixed ($)"; any other value,
                // including null, shows "None".
                SelectFace_6a0pyJM(when (line.discountType) {
                    "percent" -> "Percent (%)"
                    "fixed" -> "Fixed ($)"
                    else -> "None"
                }, false, Dp(40f).value, composer, 384, 2)
                if (isTraceInProgress()) traceEventEnd()
            }
        }(p1, p2)
    }
}
