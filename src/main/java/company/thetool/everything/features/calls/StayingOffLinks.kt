package company.thetool.everything.features.calls

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.ui.MainActivity
import kotlinx.serialization.json.JsonObject

internal class StayingOffLinks(
    private val links: JsonObject?,
    private val activity: MainActivity,
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(flowRow: FlowRowScope, composer: Composer, changed: Int) {
        when {
            (changed and 17) == 16 && composer.skipping -> {
                composer.skipToGroupEnd()
            }
            else -> {
                if (isTraceInProgress()) {
                    traceEventStart(1972969445, changed, -1, "company.thetool.everything.features.calls.StayingOffCard.<anonymous>.<anonymous> (CallerIdHealth.kt:487)")
                }
                // Each call pairs a shown title with the key looked up in links; the call order is
                // the order the links appear in the row, and links may be null here.
                `StayingOffCard$Link`(links, activity, "Free Caller Registry", "freeCallerRegistry", composer, 54)
                `StayingOffCard$Link`(links, activity, "Twilio Trust Hub", "twilioTrustHub", composer, 54)
                `StayingOffCard$Link`(links, activity, "Hiya", "hiyaDispute", composer, 54)
                `StayingOffCard$Link`(links, activity, "TNS", "tnsDispute", composer, 54)
                `StayingOffCard$Link`(links, activity, "First Orion", "firstOrionDispute", composer, 54)
                if (isTraceInProgress()) {
                    traceEventEnd()
                }
            }
        }
    }
}
