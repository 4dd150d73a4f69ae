package company.thetool.everything.features.agent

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
     * Sign-out also retires the docked run and its live channel.
     */
    override fun onSignedOut() {
        AgentDock.release()
        AgentUI.clearAll()
    }
}
