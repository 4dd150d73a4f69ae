/*
 * Renders a small secondary-colored notice, for use as a lazy list item, saying the device is
 * offline. The wording is chosen from the store's platform: on Windows it explains that the helper
 * restarts itself, and on any other platform it gives a generic message that uses the store's
 * device noun.
 */
package company.thetool.everything.features.agent

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import company.thetool.everything.ui.kit.Palette
import company.thetool.everything.ui.kit.Type

internal class TranscriptOfflineNotice(private val store: AgentChatStore) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = if (store.platform == "windows") {
                "Your PC isn't running the helper right now. It restarts itself within five minutes, and " +
                    "anything sent here runs as soon as it does."
            } else {
                "Your ${store.deviceNoun} looks offline. Messages run as soon as it wakes up."
            },
            style = Type.sans(13.sp, color = Palette.secondary),
        )
    }
}
