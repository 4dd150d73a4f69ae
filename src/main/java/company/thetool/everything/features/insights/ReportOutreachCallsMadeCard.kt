/*
 * Builds the Calls Made activity card with the brand call icon, taking its value from the
 * calls_made entry and showing the calls_made badge in its header.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class ReportOutreachCallsMadeCard(
    private val a: J,
    private val badge: @Composable (key: String) -> Unit,
    private val inspect: MutableState<ReportDrilldown?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ReportActivityCard(
            icon = Icon.brandCall,
            label = "Calls Made",
            value = a["calls_made"].num,
            headerExtra = { badge("calls_made") },
            onClick = { inspect.value = ReportDrilldown("calls_made") },
        )
    }
}
