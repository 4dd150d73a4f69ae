package company.thetool.everything.features.inbox

import company.thetool.everything.data.GmailLabel

/** Last fetched Gmail folder list, kept in memory for the life of the process. */
object FolderCache {
    /**
     * Volatile so a list assigned on one thread is seen by others.
     */
    @Volatile
    var labels: List<GmailLabel> = emptyList()
}
