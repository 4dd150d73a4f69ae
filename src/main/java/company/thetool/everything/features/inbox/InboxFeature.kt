package company.thetool.everything.features.inbox

import company.thetool.everything.data.AppSession
import company.thetool.everything.nav.Feature
import company.thetool.everything.nav.Href
import company.thetool.everything.nav.Screen
import kotlinx.coroutines.launch

/** The inbox feature: routes `inbox`, `inbox/<id>` and `inbox/conversations` links to their screens. */
object InboxFeature : Feature() {
	override val id = "inbox"

	override fun screen(href: Href): Screen? {
		if (href.first != "inbox") return null
		return when {
			// Only the exact two-part link matches; deeper paths under inbox fall through to null.
			href.parts.size == 2 && href.parts[1] == "conversations" ->
				Screen(false) { EntityInbox(EntityTarget.from(href)) }
			// `/inbox/<id>` opens that conversation over the feed.
			href.parts.size <= 2 -> Screen(false) { InboxScreen(href) }
			else -> null
		}
	}

	override fun onSignedIn() {
		AppSession.scope.launch { InboxSync.refresh(20_000) }
	}

	override fun onSignedOut() {
		// Cached threads and labels are dropped so they don't carry over to the next sign-in.
		InboxThreadCache.threads.clear()
		FolderCache.labels = emptyList()
	}
}
