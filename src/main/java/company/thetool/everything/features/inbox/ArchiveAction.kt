/*
 * An archive callback object: invoking it passes the held conversation to state.archive.
 */
package company.thetool.everything.features.inbox

internal class ArchiveAction(
    private val state: FeedState,
    private val convo: InboxConversation
) : () -> Unit {
    override fun invoke() {
        state.archive(convo)
    }
}
