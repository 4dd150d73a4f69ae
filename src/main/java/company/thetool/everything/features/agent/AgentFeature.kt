package company.thetool.everything.features.agent

import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen

/**
 * The agent feature: owns the `agent` route and shows the chat screen full screen.
 */
object AgentFeature : Feature() {

    override val id = "agent"
    private val owns = setOf("agent")

    override fun screen(href: Href): Screen? =
        if (href.first in owns && href.parts.size <= 1) {
            Screen(immersive = true) { AgentChatScreen(href) }
        } else null

    /**
     * Sign-out also retires the docked run and its live channel, and forgets the last open chat.
     */
    override fun onSignedOut() {
        AgentDock.release()
        AgentUI.clearAll()
        EverythingApp.prefs.edit().remove(AgentChatStore.LAST_CHAT_KEY).apply()
    }
}
