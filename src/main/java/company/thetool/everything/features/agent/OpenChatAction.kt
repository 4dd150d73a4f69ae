/*
 * Invoking it opens the captured chat in the store by id.
 */
package company.thetool.everything.features.agent

internal class OpenChatAction(
    private val store: AgentChatStore,
    private val chat: AgentChat,
) : () -> Unit {
    override fun invoke() { store.open(chat.id) }
}
