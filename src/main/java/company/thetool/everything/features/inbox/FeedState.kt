package company.thetool.everything.features.inbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import company.thetool.everything.ui.kit.Haptic
import company.thetool.everything.ui.kit.Toast
import company.thetool.everything.ui.kit.Toasts

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref

// State behind one inbox tab feed: paged loading with a server total, quick filters (channel,
// unread and search narrow the loaded set), multi-select star/tag, undoable archive and status,
// and the handoff of the filtered list to the swipe stack.
class FeedState(
	val tab: InboxTab,
	private val scope: CoroutineScope,
) {
	var rows by mutableStateOf<List<InboxConversation>?>(null)
	var total by mutableIntStateOf(0)
	var page by mutableIntStateOf(0)
	var reachedEnd by mutableStateOf(false)
	var loadingMore by mutableStateOf(false)
	var failed by mutableStateOf<String?>(null)

	val unreadOnly = mutableStateOf(false)
	val search = mutableStateOf("")
	var email by mutableStateOf(EmailFilters())
	var channelFilter by mutableStateOf<InboxChannel?>(null)
	/// Narrows this tab's feed to one awaiting state.
	var awaiting by mutableStateOf<InboxAwaiting?>(null)
	/// Narrows this tab's feed to one linked target.
	var target by mutableStateOf<InboxTarget?>(null)
	/**
	 * Unread-only and search are not counted as an active filter.
	 */
	val filterActive: Boolean get() = channelFilter != null || awaiting != null || target != null

	var selected by mutableStateOf<Set<String>>(emptySet())
	var focusedId by mutableStateOf<String?>(null)
	var stack by mutableStateOf<InboxStackModel?>(null)

	fun filtered(list: List<InboxConversation>): List<InboxConversation> {
		var out = list
		channelFilter?.let { ch ->
			out = if (ch == InboxChannel.Messages)
				// The Messages filter covers both iMessage and SMS conversations.
				out.filter { it.channel == InboxChannel.Imessage || it.channel == InboxChannel.Sms }
			else out.filter { it.channel == ch }
		}
		if (unreadOnly.value) out = out.filter { it.isUnread }
		val q = search.value.trim().lowercase()
		// The Inbox tab doesn't narrow by search locally.
		if (q.isNotEmpty() && tab != InboxTab.Inbox) out = out.filter {
			listOf(it.contactName, it.companyName, it.snippet).any { s -> s?.lowercase()?.contains(q) == true }
		}
		return out
	}

	// -------- paging --------

	/// Loads page 0; on failure keeps any loaded rows and records the error message.
	suspend fun reload(onlyLinked: Boolean) {
		try {
			val p = if (tab == InboxTab.Inbox)
				InboxService.emailThreads(email, 0, onlyLinked)
			else
				InboxService.feed(0, tab.feedChannel, !onlyLinked, awaiting, target)
			rows = p.conversations
			// Without a server total, the count of the first page stands in.
			total = p.total ?: p.conversations.size
			page = 0
			// A page shorter than 50 rows is taken as the last one, so the server page size must
			// stay 50.
			reachedEnd = p.conversations.size < 50
			failed = null
		} catch (e: Exception) {
			// Only a failed first load turns null into an empty list; a later failure keeps what
			// is shown.
			if (rows == null) rows = emptyList() // first load failed
			failed = e.message ?: "Something went wrong."
		}
	}

	/// Appends the next page; a failed fetch is ignored.
	suspend fun loadMore(onlyLinked: Boolean) {
		// Blocks overlapping loads and paging before the first page has arrived.
		if (reachedEnd || loadingMore || rows == null) return
		loadingMore = true
		try {
			val p = runCatching {
				val next = page + 1
				if (tab == InboxTab.Inbox)
					InboxService.emailThreads(email, next, onlyLinked)
				else
					InboxService.feed(next, tab.feedChannel, !onlyLinked, awaiting, target)
			}.getOrNull() ?: return
			page += 1
			reachedEnd = p.conversations.size < 50
			// Ids already loaded are dropped, so a conversation returned on two pages is listed
			// once.
			val have = (rows ?: emptyList()).map { it.id }.toSet()
			rows = (rows ?: emptyList()) + p.conversations.filter { it.id !in have }
		} finally {
			loadingMore = false
		}
	}

	// -------- mutations --------

	fun replace(c: InboxConversation) {
		val r = rows ?: return
		val i = r.indexOfFirst { it.id == c.id }
		if (i >= 0) {
			val m = r.toMutableList()
			m[i] = c
			rows = m
		}
	}

	fun restore(c: InboxConversation, at: Int) {
		val r = rows ?: return
		// Restoring is a no-op when the row is already present, so Undo and a failure rollback
		// cannot insert it twice.
		if (r.any { it.id == c.id }) return
		val m = r.toMutableList()
		// The index is clamped because rows may have shrunk since removal, e.g. index 7 in a 5-row
		// list appends at 5.
		m.add(at.coerceIn(0, m.size), c)
		rows = m
		total += 1
	}

	fun remove(c: InboxConversation) {
		// The total drops with a row that was listed, never below zero.
		if (rows?.any { it.id == c.id } == true && total > 0) total -= 1
		rows = rows?.filter { it.id != c.id }
		selected = selected - c.id
	}

	// -------- swipe-stack handoff --------

	fun open(c: InboxConversation, list: List<InboxConversation>) {
		val i = list.indexOfFirst { it.id == c.id }
		if (i < 0) return
		Haptic.light()
		focusedId = c.id
		// Unread-only or search text narrows the list below the server total, so the list size is
		// used instead.
		val unfilteredTotal = if (!unreadOnly.value && search.value.length <= 0) maxOf(total, list.size) else list.size
		stack = InboxStackModel(list, i, unfilteredTotal)
	}

	fun toggleStar(c: InboxConversation) {
		// A null star flag counts as unstarred, so the first toggle stars it.
		val updated = c.copy(isStarred = !(c.isStarred ?: false))
		replace(updated)
		Haptic.success()
		scope.launch {
			try {
				if (c.channel == InboxChannel.Email)
					PhoneMsgBackend.inboxSetEmailMeta(providerId = c.id, isStarred = updated.isStarred)
				else
					PhoneMsgBackend.inboxSetStarred(conversationId = c.id, starred = updated.isStarred == true)
			} catch (e: Exception) {
				if (e is PhoneMsgError.PaymentRequired) Entitlement.invalidate()
				replace(c) // roll back silently
			}
		}
	}

	fun toggleRead(c: InboxConversation) {
		val newUnread = !c.isUnread
		// Marking unread keeps any existing count and forces at least 1, e.g. 0 becomes 1 and 3
		// stays 3.
		val newCount = if (newUnread) maxOf(c.unreadCount ?: 0, 1) else 0
		replace(c.copy(isRead = !newUnread, unreadCount = newCount))
		scope.launch {
			try {
				if (c.channel == InboxChannel.Email)
					PhoneMsgBackend.inboxSetEmailMeta(providerId = c.id, isUnread = newUnread)
				else
					PhoneMsgBackend.inboxMarkRead(conversationId = c.id, read = !newUnread)
			} catch (_: Exception) { /* rare; next refresh corrects */ }
		}
	}

	fun archive(c: InboxConversation) {
		if (c.channel != InboxChannel.Email) return // only email threads can be archived
		val r = rows ?: return
		val idx = r.indexOfFirst { it.id == c.id }
		if (idx < 0) return
		remove(c)
		// Set by Undo so the delayed archive is not sent, and a later backend failure does not
		// restore the row a second time.
		val undone = Ref.BooleanRef()
		val work = scope.async { runCatching { archiveAfterDelay(undone, c, this@FeedState, idx) } }
		Toasts.show(Toast(message = "Archived", actionLabel = "Undo",
			action = { undone.element = true; restore(c, idx); scope.launch { UndoArchive(work, c).run() } }))
	}

	/// Sets the manual status optimistically and shows an undoable toast.
	fun setStatus(c: InboxConversation, statusId: String?) {
		replace(c.copy(statusId = statusId))
		Haptic.selection()
		val name = InboxStatusBook.label(statusId)
		Toasts.show(Toast(message = if (statusId == null) "Status cleared" else "Status set to $name",
			actionLabel = "Undo", action = { replace(c); scope.launch { setStatusQuietly(c) } }))
		scope.launch {
			try { InboxService.setStatus(c, statusId) }
			catch (e: Exception) {
				if (e is PhoneMsgError.PaymentRequired) Entitlement.invalidate()
				replace(c) // roll back silently
			}
		}
	}

	// -------- multi-select (star + tag) --------

	val starTargets get() = (rows ?: emptyList()).filter { it.id in selected && it.channel != InboxChannel.Email }
	val tagTargets get() = (rows ?: emptyList()).filter { it.id in selected && it.channel == InboxChannel.Email }

	fun starSelected() {
		val targets = starTargets
		if (targets.isEmpty()) return
		val star = !targets.all { it.isStarred == true } // any unstarred => star all; all starred => unstar
		for (t in targets) replace(t.copy(isStarred = star))
		Haptic.success()
		scope.launch {
			for (t in targets) try {
				PhoneMsgBackend.inboxSetStarred(conversationId = t.id, starred = star)
			} catch (_: Exception) { /* best-effort; next refresh corrects */ }
		}
	}

	fun applyTag(tag: InboxTag) {
		val targets = tagTargets
		if (targets.isEmpty()) return
		// Only rows lacking the tag are changed locally, so a tag is never shown twice.
		val toTag = targets.filter { t -> (t.tags ?: emptyList()).none { it.id == tag.id } }
		for (t in toTag) replace(t.copy(tags = (t.tags ?: emptyList()) + tag))
		Haptic.success()
		scope.launch {
			for (t in targets) try {
				PhoneMsgBackend.inboxSetTags(providerId = t.id, addTags = listOf(tag), removeTagIds = emptyList(), messageIds = t.messageIds)
			} catch (_: Exception) { /* best-effort; next refresh corrects */ }
		}
	}

	// -------- header text --------

	/// A selection wins; without a total the plain count; past the first page the focused
	/// position ("16 of 204"); otherwise the first page's range.
	fun countText(list: List<InboxConversation>): String {
		if (selected.isNotEmpty()) return "${selected.size} selected"
		// A search that narrows the loaded rows here counts the rows it leaves.
		val total = if (list.size < (rows?.size ?: 0)) list.size else total
		if (total <= 0) return "${list.size} conversations"
		// With more than 50 rows loaded the focused position shows, e.g. "16 of 204"; an unfound
		// focus counts as the first row.
		if ((rows?.size ?: 0) > 50) {
			val i = list.indexOfFirst { it.id == focusedId }.takeIf { it >= 0 } ?: 0
			return "${minOf(i + 1, total)} of $total"
		}
		return "1–${minOf(50, total)} of $total"
	}
}
