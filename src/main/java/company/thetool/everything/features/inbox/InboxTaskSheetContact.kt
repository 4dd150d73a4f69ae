package company.thetool.everything.features.inbox

import androidx.compose.runtime.Composable
import company.thetool.everything.ui.kit.EntityPill

/**
 * Pill showing contactName with the conversation's contact image. The remaining EntityPill
 * arguments keep their defaults.
 */
internal class InboxTaskSheetContact(
    private val contactName: String,
    private val convo: InboxConversation,
) {
    @Composable
    operator fun invoke() {
        EntityPill(contactName, convo.contactImageUrl)
    }
}
