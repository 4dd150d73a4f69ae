/*
 * Builds the Replies Received activity card, which has no badge and splits the total into cold and
 * existing replies in its hint.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import company.thetool.everything.ui.kit.Icon

internal class ReportOutreachRepliesReceivedCard(private val a: J, private val inspect: MutableState<ReportDrilldown?>) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ReportActivityCard(
            icon = Icon.reply,
            label = "Replies Received",
            value = a["replies_received"].num,
            hint = "${a["cold_replies"].int} cold · ${a["existing_replies"].int} existing",
            onClick = { inspect.value = ReportDrilldown("reply_rate") },
        )
    }
}
