/*
 * Builds the WhatsApp Sent activity card, with its value read from whatsapp_sent, and passes no
 * click handler, badge, hint or rate.
 */
package company.thetool.everything.features.insights

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.Icon

internal class ReportOutreachWhatsAppSentCard(private val a: J) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        ReportActivityCard(icon = Icon.brandWhatsapp, label = "WhatsApp Sent", value = a["whatsapp_sent"].num)
    }
}
