package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import company.thetool.everything.ui.kit.EntityPill

/**
 * Pill showing contactName with the conversation's contact image. The remaining EntityPill
 * arguments are passed as null or zero.
 */
internal class InboxTaskSheetContact(
    private val contactName: String,
    private val convo: InboxConversation,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the low bits of changed equal 2 and the composer currently allows
        // skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1455270128,
                    changed,
                    -1,
                    "company.thetool.everything.features.inbox.InboxTaskSheet.<anonymous>.<anonymous>.<anonymous> (InboxSheets.kt:492)"
                )
            }
            EntityPill(
                contactName,
                convo.contactImageUrl,
                null,
                null,
                0.0f,
                null,
                null,
                composer,
                0,
                124
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
