package company.thetool.everything.features.inbox

import company.thetool.everything.data.AppSession
import company.thetool.everything.features.social.RedditPhone
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One central way to run the inbox sync.
 *
 * It runs the two heavy syncs (LinkedIn + Reddit) but WAITS AT MOST
 * [budgetMs] for them, so a slow/offline provider can never leave the
 * caller stuck — whatever finishes in time is reflected, and the rest lands
 * on its own shortly after. Non-forced runs are throttled to one per minute.
 */
object InboxSync {
    /** When the last FULL run started — used to throttle non-forced runs. */
    @Volatile private var last = 0L

    /**
     * Refresh the inbox: the LinkedIn sync and (when requested and
     * connected) a Reddit pull. Both syncs run in parallel; the await is
     * capped at [budgetMs] so it can't hang forever. Respects the throttle
     * unless [force].
     */
    suspend fun refresh(
        budgetMs: Long = 8_000,
        includeReddit: Boolean = false,
        force: Boolean = true,
    ) {
        // Throttling applies only when force is false, and force defaults to true, so plain calls
        // are never throttled.
        if (!force && System.currentTimeMillis() - last < 60_000) return
        // This is stamped before the syncs finish, so a run that times out or fails still counts
        // toward the one-minute window.
        last = System.currentTimeMillis()

        // Run both syncs in parallel, then join them under a timeout —
        // on timeout we stop AWAITING but they keep running to completion in
        // the background (AppSession.scope).
        val liJob = AppSession.scope.launch { runCatching { InboxLinkedInSync.run(true) } }
        // When Reddit is skipped this stays null and the join below is skipped too.
        val redditJob = if (includeReddit && RedditPhone.isConnected) {
            AppSession.scope.launch { runCatching { RedditPhone.syncInbox(50) } }
        } else null

        // A timeout cancels only this wait, not the launched jobs, and its null result is ignored.
        withTimeoutOrNull(budgetMs) {
            liJob.join()
            redditJob?.join()
        }
    }
}
