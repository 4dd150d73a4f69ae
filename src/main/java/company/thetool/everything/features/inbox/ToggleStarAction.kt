/*
 * A star-toggle callback object: invoking it passes the held conversation to state.toggleStar.
 */
package company.thetool.everything.features.inbox

internal class ToggleStarAction(
    private val state: FeedState,
    private val convo: InboxConversation
) : () -> Unit {
    override fun invoke() {
        state.toggleStar(convo)
    }
}
