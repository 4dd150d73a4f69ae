/*
 * Builds the SMS Sent activity card, with its value read from sms_sent, and passes no click
 * handler, badge, hint or rate.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

internal class ReportOutreachSmsSentCard(private val a: J) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ReportActivityCard(icon = Icon.brandSms, label = "SMS Sent", value = a["sms_sent"].num)
    }
}
