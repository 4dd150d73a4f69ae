/*
 * Builds the Connections Accepted activity card in the success colour, showing the accepted count
 * together with a rate measured against invites sent.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class ReportOutreachConnectionsAcceptedCard(
    private val a: J,
    private val rates: J,
    private val badge: @Composable (key: String) -> Unit,
    private val inspect: MutableState<ReportDrilldown?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ReportActivityCard(
            icon = Icon.users,
            label = "Connections Accepted",
            value = a["connections_accepted"].num,
            valueColor = InsightPalette.success,
            rate = Triple("of invites", rates["connect"]["n"].num, rates["connect"]["d"].num),
            headerExtra = { badge("linkedin_connections_accepted") },
            onClick = { inspect.value = ReportDrilldown("linkedin_connections_accepted") },
        )
    }
}
