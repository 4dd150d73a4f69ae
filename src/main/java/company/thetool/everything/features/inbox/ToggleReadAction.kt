/*
 * A read-toggle callback object: invoking it passes the held conversation to state.toggleRead.
 */
package company.thetool.everything.features.inbox

internal class ToggleReadAction(
    private val state: FeedState,
    private val convo: InboxConversation
) : () -> Unit {
    override fun invoke() {
        state.toggleRead(convo)
    }
}
