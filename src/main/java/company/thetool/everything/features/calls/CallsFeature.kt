package company.thetool.everything.features.calls

import company.thetool.everything.EverythingApp
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen
import company.thetool.everything.push.Push
import kotlinx.coroutines.launch

/**
 * Calls: the calls route plus its sign-in and sign-out hooks. Signing out unregisters
 * incoming calls and the push subscription, then resets CallBlitz.
 */
object CallsFeature : Feature() {
    override val id = "calls"
    /**
     * Only the second path segment is checked, so anything after "queue" still opens the queue
     * screen.
     */
    override fun screen(href: Href): Screen? = when {
        href.first != "calls" -> null
        href.parts.getOrNull(1) == null -> Screen { CallsScreen(href) }
        href.parts.getOrNull(1) == "queue" -> Screen { CallQueueScreen() }
        else -> null
    }

    override fun onSignedIn() {
        // Stand the call-alert machinery up for this session.
        CallNotifications.ensureChannels(EverythingApp.context)
        CallTelecom.register(EverythingApp.context)
        Push.start()
        // Runs on the push scope, so sign-in returns before incoming registration finishes.
        Push.scope.launch { CallEngine.registerForIncoming() }
    }

    override fun onSignedOut() {
        // These calls block, so both unregistrations finish before CallBlitz.reset runs.
        CallEngine.unregisterForIncomingBlocking()
        Push.unregisterBlocking()
        CallBlitz.reset()
    }
}
