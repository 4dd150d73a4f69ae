/*
 * Maps an href to a messaging screen: a chat screen when a channel parameter is given, otherwise
 * the general messaging screen.
 */
package company.thetool.everything.features.messaging

import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

object MessagingFeature : Feature() {
    override val id = "messaging"

    override fun screen(href: Href): Screen? {
        // Returns null unless first is "messaging" and parts holds exactly one entry.
        if (href.first != "messaging" || href.parts.size != 1) return null
        val channel = href.param("channel")
        // Any non-null channel value picks the chat screen.
        return if (channel != null) {
            Screen(false) { MessagingChatScreen(channel) }
        } else {
            Screen(false) { MessagingScreen() }
        }
    }
}
